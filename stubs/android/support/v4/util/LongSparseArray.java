// Stand-in for the support library's android.support.v4.util.LongSparseArray (not in support-v4 r7, the newest
// support-v4 jar to be had): the framework's LongSparseArray under the support name.
package android.support.v4.util;

/**
 * Needs the framework class from API 16 on, unlike the support library class.
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
