/*
 * One entry of the language spinners: the display name used for sorting, the code that is sent
 * and stored, and the flag string shown before the name. The spinners show toString().
 */
package com.example.unlimitedpossibilities12.messenger.language;

public class Language {
    public String name;
    public String code;
    public String flag;

    public Language(String name, String code, String flag) {
        this.name = name;
        this.code = code;
        this.flag = flag;
    }

    @Override
    public String toString() {
        return flag + " " + name;
    }
}
