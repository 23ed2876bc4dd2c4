// Part of a small working replacement for Luban 1.x, which no registry serves.
package top.zibin.luban;

public interface CompressionPredicate {
    /** Whether the image at path is to be compressed. */
    boolean apply(String path);
}
