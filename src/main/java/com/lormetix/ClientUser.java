/*
 * Bean holding only the logged-in user's id, which may be null.
 */
package com.lormetix;

/**
 * The logged-in user, kept in the web session under session_user_attr.
 */
public class ClientUser {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
