package com.lenovo.feedback.bean;

/**
 * One module entry of the module list (modules.json): the catalog it belongs to, its names and
 * the component that identifies it.
 */
public class ModuleBean {
    public String version;
    public String catalog;
    public String name;
    public String nameZh;
    public String nameTw;
    public String nameEn;
    public String component;
    public String packageName;
}
