package com.litesuits.orm.db.enums;

/** Stand-in for lite-orm's AssignType (stubs/): the database assigns the key on insert. */
public enum AssignType {
    AUTO_INCREMENT
}
