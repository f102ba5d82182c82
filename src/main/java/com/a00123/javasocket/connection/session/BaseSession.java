/*
 * Holds a Long id fixed at construction; subclasses look up registry entries with it.
 */
package com.a00123.javasocket.connection.session;

public class BaseSession {
    private Long id;
    public BaseSession(Long id) {
        this.id = id;
    }
    public Long getId() {
        return this.id;
    }
}
