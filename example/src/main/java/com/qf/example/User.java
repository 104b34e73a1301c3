/*
 * Entity that the processor maps to table tb_user: id is the key, name maps to column user_name,
 * and email keeps its field name as its column.
 */
package com.qf.example;

import com.qf.apt.annotation.IKey;
import com.qf.apt.annotation.IParam;
import com.qf.apt.annotation.ITable;

@ITable("tb_user")
public class User {
    @IKey
    private Integer id;
    @IParam("user_name")
    private String name;
    @IParam
    private String email;

    /**
     * The no-argument constructor lets MyBatis create instances when it maps query rows.
     */
    public User() {
    }

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "User{id=" + id + ", name=" + name + ", email=" + email + "}";
    }
}
