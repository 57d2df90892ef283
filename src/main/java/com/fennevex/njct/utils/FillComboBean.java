package com.fennevex.njct.utils;

/** One entry of a ListViewDialog: the code sent to the server and the name shown. */
public class FillComboBean {
    private final String code;
    private final String name;

    public FillComboBean(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
