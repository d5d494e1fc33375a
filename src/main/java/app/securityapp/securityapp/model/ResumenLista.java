/*
 * Mutable holder of one summary item: its name, a description in desc and the node text in nodo.
 * All three are strings, null until set, and stored without checks.
 */
package app.securityapp.securityapp.model;

/**
 * One item listed under a summary line.
 */
public class ResumenLista {
    private String name;
    private String desc;
    private String nodo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getNodo() {
        return nodo;
    }

    public void setNodo(String nodo) {
        this.nodo = nodo;
    }
}
