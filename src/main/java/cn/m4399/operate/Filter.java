/*
 * A predicate that decides whether a single value is accepted.
 */
package cn.m4399.operate;

public interface Filter<T> {
    boolean accept(T t);
}
