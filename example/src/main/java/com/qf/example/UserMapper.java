/*
 * Declares the mapper that the processor generates XML for, under com.qf.example.mapper, with User
 * as its entity.
 */
package com.qf.example;

import com.qf.apt.annotation.IMapper;
import com.qf.apt.base.IBaseMapper;

@IMapper(path = "com.qf.example.mapper", entity = User.class)
public interface UserMapper extends IBaseMapper<User> {
}
