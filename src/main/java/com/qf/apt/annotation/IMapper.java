package com.qf.apt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述: 标注这是个Mapper.xml和绑定的mapper接口.
 */
@Documented  // 允许Javadoc等工具文档化的自带接口
@Target(ElementType.TYPE) // 只能标注在类上
@Retention(RetentionPolicy.CLASS)  // APT在编译时处理注解，RetentionPolicy.CLASS 就够用了
public @interface IMapper {
    /**
     * Names the directory the mapper XML is written under, relative to the generated-sources
     * output.
     */
    String path(); // 例："a.b.c"，表示文件路径在 a 目录下的 b 目录下的 c 目录下

    /**
     * Read at compile time, so the processor takes this class from a MirroredTypeException rather
     * than loading it.
     */
    Class<?> entity();
}
