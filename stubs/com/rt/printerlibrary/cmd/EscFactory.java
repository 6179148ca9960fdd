// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.cmd;

public class EscFactory {
    public Cmd create() {
        return new Cmd();
    }
}
