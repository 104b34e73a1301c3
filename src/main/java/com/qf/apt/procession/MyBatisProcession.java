/*
 * An annotation processor that, for each type marked @IMapper, finds the entity class named in the
 * annotation, reads its @ITable, @IKey and @IParam markings, and writes a MyBatis mapper XML
 * resource. That resource holds a resultMap and insert, update, deleteById, deleteByIds, queryOne
 * and queryAll statements. process fills the instance fields for one element at a time, then calls
 * createXml, which builds the text from those fields and passes it to outputXml, which writes it
 * through the Filer into the source output location. Because the fields are shared and overwritten
 * on every loop pass, createXml must run before the next element is read. An entity without
 * @ITable or without an @IKey field gets a compile error and no file.
 */
package com.qf.apt.procession;

import com.qf.apt.annotation.IKey;
import com.qf.apt.annotation.IMapper;
import com.qf.apt.annotation.IParam;
import com.qf.apt.annotation.ITable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * the class                          the meaning
 *@SupportedAnnotationTypes        映射要处理的注解
 *@SupportedSourceVersion          在运行处理器时，java版本(确保有足够的能力运行编译器)
 */
@SupportedAnnotationTypes("com.qf.apt.annotation.IMapper")
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class MyBatisProcession extends AbstractProcessor {
    private String mapperInterfacePath; //绑定的接口路径
    private String mapperCreatePath; //描述IMapper查询结果，把结果创建到那个位置
    private String entityPath; //描述IMapper中指定对象类的路径
    private String tableName; //实体类对应的表名
    private String keyName; //实体类中主键属性名
    private String jdbcKeyName; //数据库中主键列名
    private List<String> entityParams; //实体类属性名
    private List<String> jdbcParams;   //数据库列名
    private Elements eles; //代表程序中的元素
    private Filer filer; //代表程序的产生者
    private String mapperFileName; //创建xml文件的名字

    /**
     * eles and filer must be set here, because process uses eles and outputXml uses filer.
     */
    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {  //初始化eles和filer
        super.init(processingEnv);
        eles = processingEnv.getElementUtils();
        filer = processingEnv.getFiler();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        //获取IMapper注解作用下的元素，map.java是一个元素
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(IMapper.class);

        // 遍历得到的元素，显然，每个元素都应该是个接口（interface对应 TypeElement）
        for (Element ele : elements) {
            // The cast holds because @IMapper can only be placed on types.
            TypeElement tele = (TypeElement) ele;

            // 绑定的mapper接口的全限定名
            mapperInterfacePath = tele.getQualifiedName().toString();

            // 获取mapper接口上定义的注解
            IMapper imapper = tele.getAnnotation(IMapper.class);
            // After the next line's adjustment, this value is the relative package name handed to
            // filer.createResource in outputXml.
            mapperCreatePath = imapper.path();
            mapperCreatePath = mapperCreatePath.replace("\\.", "/");

            // 获取标在mapper接口上的注解中的实体类的路径
            try {
                // 编译期访问 Class 类型的注解属性时，类可能尚未编译，会抛出 MirroredTypeException
                Class c = imapper.entity();
                entityPath = c.getCanonicalName();
            } catch (MirroredTypeException e) {
                // 通过 TypeMirror 对应的 TypeElement 获取实体类的全限定名
                DeclaredType entityType = (DeclaredType) e.getTypeMirror();
                TypeElement entityele = (TypeElement) entityType.asElement();
                entityPath = entityele.getQualifiedName().toString();
            }

            // 拿到实体类映射数据库中表的注解, 例如 *.module.entity.Aa，
            TypeElement entityele = eles.getTypeElement(entityPath); // 按全限定名取到实体类
            // Null when the entity has no @ITable. That is reported as an error and no XML is written.
            ITable itable = entityele.getAnnotation(ITable.class); // 取实体类的自定义注解

            // xml 文件名: Auto_实体类名Mapper.xml
            mapperFileName = new StringBuilder("Auto_")
                    .append(entityele.getSimpleName().toString()) // getSimpleName() 输出类名如 Aa
                    .append("Mapper.xml")
                    .toString();

            //判断注解是否存在
            if (itable != null) {
                tableName = itable.value(); //返回注解中的val值, 即 "tb_aa"

                //得到类中的属性
                List<? extends Element> members = entityele.getEnclosedElements(); // 类中的成员变量、方法等
                // The lists and key names are reset for every entity so that fields from a
                // previous element never carry over; the null key is what the check after the loop
                // tests.
                entityParams = new ArrayList<>();
                jdbcParams = new ArrayList<>();
                keyName = jdbcKeyName = null;
                // Only FIELD members count, so methods, constructors and nested types are skipped;
                // the order of this list is the order columns take in the generated SQL.
                for (Element element : members) {
                    // ElementKind 是个枚举，区分类、成员变量、方法、参数等
                    if(element.getKind() == ElementKind.FIELD){  //判断是否为属性
                        IKey ikey = element.getAnnotation(IKey.class);
                        if (ikey != null) { //说明是主键

                            // If several fields carry @IKey, the last one in member order wins.
                            keyName = jdbcKeyName = element.getSimpleName().toString();

                            // 重新赋值jdbcKeyName为指定的内容(不设置为默认情况和实体类主键同名)
                            String jdbckey = ikey.value().trim(); // !!!主键不一定都必须叫id，有时候希望设定成uid
                            // A blank or whitespace-only value keeps the field name as the column
                            // name; for example, @IKey("uid") on field id gives column uid and
                            // property id.
                            if (jdbckey != null && !"".equals(jdbckey)) {
                                jdbcKeyName = jdbckey;
                            }
                        }

                        // @IParam is checked separately from @IKey, so a key field that also has
                        // @IParam appears in the insert and update column lists as well.
                        IParam iparam = element.getAnnotation(IParam.class);
                        if (iparam != null) {
                            String entityParam;
                            String jdbcParam;
                            entityParam = jdbcParam = element.getSimpleName().toString();

                            // 重新赋值jdbcParam为指定的内容，对应数据库中的列名
                            String jdbcp = iparam.value().trim();
                            // For example, @IParam("user_name") on field userName adds user_name
                            // to jdbcParams and userName to entityParams, while a bare @IParam
                            // adds userName to both.
                            if (jdbcp != null && !"".equals(jdbcp)) {
                                jdbcParam = jdbcp;
                            }
                            entityParams.add(entityParam);
                            jdbcParams.add(jdbcParam);
                        }

                    }
                }
                // An ERROR diagnostic fails the compilation and is attached to the mapper type;
                // continue skips createXml for this entity.
                if (keyName == null) {
                    processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, entityPath + " has no @IKey field", ele);
                    continue;
                }

            } else {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, entityPath + " has no @ITable", ele);
                continue;
            }

            // createXml takes no arguments and reads the fields set above for this element.
            createXml();
        }


        // Returning true claims @IMapper, so later processors are not asked to handle it.
        return true;
    }

    // 创建xml文件及数据
    private void createXml() {
        // The whole document is built as one string, and every statement uses tableName,
        // jdbcKeyName and keyName from the current element.
        StringBuilder sb = new StringBuilder();
        //创建xml头文件
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n");
        sb.append("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" " +
                "\"http://mybatis.org/dtd/mybatis-3-mapper.dtd\"> \n");
        // 拼写标签mapper
        sb.append(new StringBuilder("<mapper namespace=\"")
                .append(mapperInterfacePath)
                .append("\">\n")
                .toString());
        // 拼写标签resultMap，表示结果集合映射（即实体类与表的映射）
        sb.append(new StringBuilder("<resultMap id=\"BaseResultMap\" type=\"")
                .append(entityPath)
                .append("\">\n")
                .toString());
        // <id></id>
        sb.append(new StringBuilder("<id column=\"")
                .append(jdbcKeyName)
                .append("\" property=\"")
                .append(keyName)
                .append("\"/>\n")
                .toString());

        //<result></result>
        for (int i = 0; i < jdbcParams.size(); i++) {
            // Each @IParam field produces one result line, pairing its column and property by
            // index.
            sb.append(new StringBuilder("<result column=\"")
                    .append(jdbcParams.get(i))
                    .append("\" property=\"")
                    .append(entityParams.get(i))
                    .append("\"/>\n")
                    .toString());
        }

        sb.append("</resultMap> \n");
        // In MyBatis, useGeneratedKeys with keyProperty writes the database-generated key back
        // into that property of the inserted object.
        sb.append(new StringBuilder("<insert id=\"insert\" parameterType=\"")
                .append(entityPath)
                .append("\" useGeneratedKeys=\"true\" keyProperty=\"")
                .append(keyName)
                .append("\"> \n")
                .toString());

        sb.append(new StringBuilder("insert into ")
                .append(tableName)
                .append("(")
                .toString());

        // Columns are joined with commas and none before the first, so [name, age] gives name,age.
        for (int i = 0; i < jdbcParams.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(jdbcParams.get(i));
        }

        sb.append(") values (");
        // The values loop walks the parallel list, so its count matches the column list;
        // [userName, age] gives #{userName},#{age}.
        for (int i = 0; i < entityParams.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(new StringBuilder("#{")
                    .append(entityParams.get(i))
                    .append("}")
                    .toString());
        }
        // insert结束
        sb.append(")\n");
        sb.append("</insert>\n");

        // update开始
        sb.append(new StringBuilder("<update id=\"update\" parameterType=\"")
                .append(entityPath)
                .append("\">\n")
                .toString());
        sb.append(new StringBuilder("update ")
                .append(tableName)
                .append("\n")
                .toString());
        sb.append("<set>\n");
        // Each column is wrapped in a non-null test, so only properties that are set get updated;
        // the MyBatis set element drops the trailing comma from the last emitted assignment.
        for (int i = 0; i < jdbcParams.size(); i++) {
            sb.append(new StringBuilder("<if test=\"")
                    .append(entityParams.get(i))
                    .append(" != null \"> \n")
                    .toString());
            sb.append(new StringBuilder(jdbcParams.get(i) + "=#{")
                    .append(entityParams.get(i))
                    .append("}, \n")
                    .toString());
            sb.append("</if> \n");

        }
        sb.append("</set>\n");

        // update结束
        sb.append(new StringBuilder("where ")
                .append(jdbcKeyName)
                .append("=#{")
                .append(keyName)
                .append("}")
                .toString());
        sb.append("</update>\n");

        // deleteById开始
        sb.append("<delete id=\"deleteById\" parameterType=\"int\"> \n");
        // deleteById has a single int argument, and MyBatis binds a lone simple parameter whatever
        // name appears inside #{}, so keyName resolves here.
        sb.append(new StringBuilder("delete from ")
                .append(tableName)
                .append(" where ")
                .append(jdbcKeyName)
                .append("=#{")
                .append(keyName)
                .append("}\n")
                .toString());
        // deleteById结束
        sb.append("</delete>\n");

        // deleteByIds开始
        sb.append("<delete id=\"deleteByIds\"> \n");
        sb.append(new StringBuilder("delete from ")
                .append(tableName)
                .append(" where ")
                .append(jdbcKeyName)
                .append(" in \n")
                .toString());
        // "array" is the name MyBatis gives an array argument such as the int varargs of
        // deleteByIds; for example, ids 1, 2, 3 expand to in (?,?,?).
        sb.append("<foreach collection=\"array\" item=\"ids\" open=\"(\" close=\")\" separator=\",\">\n");
        sb.append("#{ids}\n");
        sb.append("</foreach>\n");
        // deleteByIds结束
        sb.append("</delete>\n");

        // select开始
        sb.append("<select id=\"queryOne\" resultMap=\"BaseResultMap\">");
        sb.append(new StringBuilder("select * from ")
                .append(tableName)
                .append(" where ")
                .append(jdbcKeyName)
                .append("=#{")
                .append(keyName)
                .append("}")
                .toString());
        // select结束
        sb.append("</select>");

        // select_all开始
        sb.append("<select id=\"queryAll\" resultMap=\"BaseResultMap\">");
        // queryAll has no where clause, so every row of the table is mapped through BaseResultMap.
        sb.append(new StringBuilder("select * from ")
                .append(tableName)
                .toString());
        sb.append("</select>");

        // mapper结束
        sb.append("</mapper>");
        outputXml(sb.toString());
    }

    //生成xml文件
    private void outputXml(String xml) {
        try {
            //创建文件
            FileObject fileObject = filer.createResource(StandardLocation.SOURCE_OUTPUT, mapperCreatePath, mapperFileName);
            Writer out = fileObject.openWriter();
            //写入内容并关闭
            out.write(xml);
            out.close();
        } catch (IOException e) {
            // IO errors are reported as compile errors, so the build fails without the XML file.
            e.printStackTrace();
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString());
        }
    }

    /**
     * Opens the file in append mode, so earlier lines stay, and writes info as one line; if the
     * file cannot be opened, the stack trace is printed and nothing is written.
     */
    private void print(String info) {
        try {
            OutputStream out = new FileOutputStream(new File("C:\\Users\\devuser\\Desktop\\aptinfo.txt"), true);
            PrintWriter print = new PrintWriter(out);
            print.println(info);
            print.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
