/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: the base of index buffers.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
