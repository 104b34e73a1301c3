/*
 * Declares insert, update, delete-by-key and query operations for one entity type T.
 */
package com.qf.apt.base;

import java.util.List;

public interface IBaseService<T> {
    public int insert(T t);

    public int update(T t);

    public int deleteById(int key);

    public int deleteByIds(int...key);

    public T queryOne(int key);

    public List<T> queryAll();
}
