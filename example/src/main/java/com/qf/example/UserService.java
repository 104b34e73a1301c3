/*
 * Implements each IBaseService call by forwarding it unchanged to the mapper given to the
 * constructor. It returns the mapper's row count or result and adds no logic of its own.
 */
package com.qf.example;

import com.qf.apt.base.IBaseService;

import java.util.List;

/**
 * Hands each call to the generated mapper.
 */
public class UserService implements IBaseService<User> {
    private final UserMapper mapper;

    public UserService(UserMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public int insert(User user) {
        return mapper.insert(user);
    }

    @Override
    public int update(User user) {
        return mapper.update(user);
    }

    @Override
    public int deleteById(int key) {
        return mapper.deleteById(key);
    }

    @Override
    public int deleteByIds(int... key) {
        // The varargs array goes to the mapper as it is, so one call can delete several rows and
        // return how many went.
        return mapper.deleteByIds(key);
    }

    @Override
    public User queryOne(int key) {
        return mapper.queryOne(key);
    }

    @Override
    public List<User> queryAll() {
        return mapper.queryAll();
    }
}
