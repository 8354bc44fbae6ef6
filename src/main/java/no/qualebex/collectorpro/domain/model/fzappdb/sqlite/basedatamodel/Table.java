package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is a annotation class use for SQLITE database table makes creation database table easy
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * Name of the SQLite table, used as is in create, drop, delete and select statements.
     */
    String value();
}
