/*
 * Checks the generated MyBatis XML in three ways. It runs every mapper call against H2 and
 * compares the table through plain JDBC. It reads the generated files back to check that each
 * entity's columns stay in its own XML. It runs javac in processor-only mode on two sources to
 * check that an entity without @ITable fails the build while the other entity still gets its XML.
 * The helpers open a fresh database and session for each XML and dump a table's rows in key order
 * for comparison.
 */
package com.qf.apt.procession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qf.apt.fixture.Person;
import com.qf.apt.fixture.PersonMapper;
import com.qf.apt.fixture.Tag;
import com.qf.apt.fixture.TagMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;

/**
 * The fixtures in com.qf.apt.fixture are compiled with this test, so javac has already run the
 * processor through its registration and written their XML into the test compile's output.
 */
public class MyBatisProcessionTest {
    /**
     * Root of the test compile's generated sources; the XML paths used by the tests are relative
     * to it.
     */
    private static final String OUTPUT = "target/generated-test-sources/test-annotations/";

    @Test
    public void crudThroughGeneratedXml() throws Exception {
        try (SqlSession session = open("mapper/Auto_PersonMapper.xml",
                "create table tb_person(id int auto_increment primary key, name varchar(20), age int)")) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            Person ann = new Person("Ann", 30);
            Person bob = new Person("Bob", 40);
            Person cid = new Person("Cid", 50);
            assertEquals(1, mapper.insert(ann));
            assertEquals(1, mapper.insert(bob));
            assertEquals(1, mapper.insert(cid));
            // Auto-increment keys start at 1 on the fresh table, and insert writes each key back
            // into its entity, so the ids are 1, 2 and 3.
            assertEquals("[1, 2, 3]", "[" + ann.getId() + ", " + bob.getId() + ", " + cid.getId() + "]");
            assertEquals("[1:Ann:30, 2:Bob:40, 3:Cid:50]", rows(session, "tb_person"));

            // The null name is left out of the update, so row 2 keeps Bob and only its age
            // changes, from 40 to 41.
            Person change = new Person(null, 41);
            change.setId(2);
            assertEquals(1, mapper.update(change));
            assertEquals("[1:Ann:30, 2:Bob:41, 3:Cid:50]", rows(session, "tb_person"));

            assertEquals("3:Cid:50", mapper.queryOne(3).toString());
            // A key with no row gives null rather than an exception.
            assertNull(mapper.queryOne(9));
            assertEquals("[1:Ann:30, 2:Bob:41, 3:Cid:50]", mapper.queryAll().toString());

            // Deletes keys 1 and 3 in one call, so the count is 2 and only Bob remains.
            assertEquals(2, mapper.deleteByIds(1, 3));
            assertEquals("[2:Bob:41]", rows(session, "tb_person"));
            assertEquals(1, mapper.deleteById(2));
            assertEquals("[]", rows(session, "tb_person"));
        }
    }

    @Test
    public void columnNamesPathsAndEntitiesStaySeparate() throws Exception {
        // "a.b.c" is a package to the Filer, so the file lands in folders a/b/c.
        String tagXml = "a/b/c/Auto_TagMapper.xml";
        // The key column comes from @IKey("tag_code"); the key field also has @IParam, so the
        // insert writes it; the blank @IParam(" ") keeps "label" as the column.
        try (SqlSession session = open(tagXml,
                "create table tb_tag(tag_code int primary key, label varchar(20))")) {
            TagMapper mapper = session.getMapper(TagMapper.class);
            Tag tag = new Tag();
            tag.setCode(7);
            tag.setLabel("red");
            // This table has no auto_increment, so code 7 must be supplied by the caller and
            // written by the insert.
            assertEquals(1, mapper.insert(tag));
            assertEquals("[7:red]", rows(session, "tb_tag"));
            assertEquals("red", mapper.queryOne(7).getLabel());
        }
        // Reads both generated files back to check that neither XML names the other entity's
        // columns.
        String tag = new String(Files.readAllBytes(new File(OUTPUT + tagXml).toPath()), "UTF-8");
        String person = new String(Files.readAllBytes(new File(OUTPUT + "mapper/Auto_PersonMapper.xml").toPath()), "UTF-8");
        assertFalse(tag.contains("\"age\"") || tag.contains("\"name\""));
        assertFalse(person.contains("\"label\"") || person.contains("\"tag_code\""));
    }

    @Test
    public void entityWithoutTableFailsTheBuild() throws Exception {
        // The @ITable entity comes first, so its table and columns must not reach B's XML.
        File dir = Files.createTempDirectory("apt").toFile();
        // A is a complete entity with its mapper as a nested interface, while B has a mapper but
        // no @ITable.
        String a = "package t; import com.qf.apt.annotation.*; @ITable(\"tb_a\") public class A"
                + " { @IKey Integer id; @IParam String name; @IMapper(path = \"t\", entity = A.class) interface M {} }";
        String b = "package t; public class B { Integer id; @com.qf.apt.annotation.IMapper(path = \"t\","
                + " entity = B.class) interface M {} }";
        File[] sources = {new File(dir, "A.java"), new File(dir, "B.java")};
        Files.write(sources[0].toPath(), a.getBytes("UTF-8"));
        Files.write(sources[1].toPath(), b.getBytes("UTF-8"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // -proc:only runs annotation processing without compiling classes, -s sends generated
        // files into the temp directory, and the test classpath makes the annotations and the
        // processor available.
        boolean built = javac.getTask(null, null, diagnostics, java.util.Arrays.asList("-proc:only", "-s",
                dir.getPath(), "-cp", System.getProperty("java.class.path")), null,
                javac.getStandardFileManager(null, null, null).getJavaFileObjects(sources)).call();
        // The build fails because of B, the error names t.B, and A's XML is still written while
        // B's is not.
        assertFalse(built);
        assertTrue(diagnostics.getDiagnostics().toString().contains("t.B"));
        assertTrue(new File(dir, "t/Auto_AMapper.xml").exists());
        assertFalse(new File(dir, "t/Auto_BMapper.xml").exists());
    }

    /** Opens MyBatis on a new in-memory H2 database holding one table, with one generated XML loaded. */
    private static SqlSession open(String xml, String createTable) throws Exception {
        // The database name comes from the XML path with slashes turned to underscores, so
        // mapper/Auto_PersonMapper.xml gives mapper_Auto_PersonMapper.xml and each XML gets its
        // own database.
        UnpooledDataSource dataSource = new UnpooledDataSource("org.h2.Driver",
                "jdbc:h2:mem:" + xml.replace('/', '_') + ";DB_CLOSE_DELAY=-1", "sa", "");
        Configuration configuration = new Configuration(
                new Environment("test", new JdbcTransactionFactory(), dataSource));
        try (InputStream in = new FileInputStream(OUTPUT + xml)) {
            new XMLMapperBuilder(in, configuration, xml, configuration.getSqlFragments()).parse();
        }
        // Autocommit, so each mapper write is committed at once; the session is returned open and
        // the caller must close it.
        SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
        try (Statement statement = session.getConnection().createStatement()) {
            statement.execute(createTable);
        }
        return session;
    }

    /** Reads the table's rows by plain JDBC, in key order, each row's columns joined by ":". */
    private static String rows(SqlSession session, String table) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement statement = session.getConnection().createStatement();
             ResultSet rs = statement.executeQuery("select * from " + table + " order by 1")) {
            while (rs.next()) {
                // Each row starts with column 1 and appends the rest after colons, so a tb_person
                // row reads like 2:Bob:41.
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(":").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        // List.toString gives the bracketed, comma-separated form the tests compare, and [] for an
        // empty table.
        return rows.toString();
    }
}
