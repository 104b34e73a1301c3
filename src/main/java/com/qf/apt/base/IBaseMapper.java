package com.qf.apt.base;

import java.util.List;

/**
 * Each method id here must match an id in the generated XML: insert, update, deleteById,
 * deleteByIds, queryOne, queryAll.
 */
public interface IBaseMapper<T> {

    /**
     * 插入T
     * @param t
     */
    public int insert(T t);

    /**
     * 更新
     * @param t
     */
    public int update(T t);

    /**
     * 删除
     * @param key
     */
    public int deleteById(int key);

    /**
     * 删除多个
     * @param ids
     */
    public int deleteByIds(int... ids);

    /**
     * 查询一个
     * @param key
     */
    public T queryOne(int key);

    /**
     * 查询所有
     */
    public List<T> queryAll();
}
