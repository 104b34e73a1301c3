/*
 * Builds a MyBatis configuration by hand over an in-memory H2 database, loads the generated mapper
 * XML into it, creates the table, then runs every UserService call and prints each result. The
 * order matters: the XML must be parsed into the configuration before the session factory is built
 * and getMapper is called, and the table must exist before any statement runs.
 */
package com.qf.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Statement;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Runs the six calls of UserService against an in-memory H2 database, through the mapper XML that
 * the processor wrote when this project was compiled. Start it from example/.
 */
public class Main {
    private static final String XML =
            "target/generated-sources/annotations/com/qf/example/mapper/Auto_UserMapper.xml";

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes.
        UnpooledDataSource dataSource = new UnpooledDataSource("org.h2.Driver",
                "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "");
        Configuration configuration = new Configuration(
                new Environment("example", new JdbcTransactionFactory(), dataSource));
        try (InputStream in = new FileInputStream(XML)) {
            // Parsing registers the XML's statements in the configuration, so getMapper below can
            // find them.
            new XMLMapperBuilder(in, configuration, XML, configuration.getSqlFragments()).parse();
        }

        // openSession(true) turns on autocommit, so each insert, update and delete is committed at
        // once without an explicit commit.
        try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
            try (Statement statement = session.getConnection().createStatement()) {
                statement.execute("create table tb_user(id int auto_increment primary key, "
                        + "user_name varchar(50), email varchar(50))");
            }
            UserService service = new UserService(session.getMapper(UserMapper.class));

            User ann = new User("Ann", "ann@example.com");
            User bob = new User("Bob", "bob@example.com");
            // Insert writes the generated key back into the entity, so the printed user shows its
            // new id, and bob's id can be reused below.
            System.out.println("insert: " + service.insert(ann) + " " + ann);
            System.out.println("insert: " + service.insert(bob) + " " + bob);

            User change = new User(null, "bob@example.org"); // name null: its column stays
            change.setId(bob.getId());
            System.out.println("update: " + service.update(change));
            System.out.println("queryOne: " + service.queryOne(bob.getId()));
            System.out.println("queryAll: " + service.queryAll());

            // A single id passed through the varargs call.
            System.out.println("deleteByIds: " + service.deleteByIds(ann.getId()));
            System.out.println("queryAll: " + service.queryAll());
            System.out.println("deleteById: " + service.deleteById(bob.getId()));
            System.out.println("queryAll: " + service.queryAll());
        }
    }
}
