/*
 * One named filter option that can be checked or unchecked. It is read from JSON through Gson, and
 * a FilterGroup holds a set of them.
 */
package ru.sylalio.library.model.native_classes.filter;

import com.google.gson.annotations.SerializedName;

public class Filter {
    private String name;
    @SerializedName("name_trans")
    private String nameTrans;
    /**
     * Package-private, so FilterGroup in the same package could reach it directly. It is read and
     * written here through isChecked and setChecked.
     */
    boolean isChecked;

    public Filter(String name, String nameTrans, boolean isChecked) {
        this.name = name;
        this.nameTrans = nameTrans;
        this.isChecked = isChecked;
    }

    public String getName() {
        // Null becomes "" and is stored in the field. Callers can then take length or compare
        // without a null check. getNameTrans does the same.
        if (name == null) {
            name = "";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameTrans() {
        if (nameTrans == null) {
            nameTrans = "";
        }
        return nameTrans;
    }

    public void setNameTrans(String nameTrans) {
        this.nameTrans = nameTrans;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
