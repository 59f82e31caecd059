package unnamed;

/**
 * Leaves a race from the pause box ('3'): pollInput throws it, every drawing loop passes it on,
 * and playStage and MainPRG.run catch it.
 */
public class RaceAbortException extends Exception {
}
