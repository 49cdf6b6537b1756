/*
 * Plain holder of a role's id, its name and mutable lists of global role names and principals, as
 * JcrRoleService reads and writes them.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A role: its name, the principals that have it and, for a team, the global roles whose members
 * have it too.
 */
public class Role {

    private final String id;
    private final String name;
    /**
     * The setters store the given list itself and the getters return it, so a change made through
     * either shows in this Role.
     */
    private List<String> roles = new ArrayList<>();
    private List<String> principals = new ArrayList<>();

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }

    /**
     * Equality and hash use only the id and name, so a Role stays a stable map key in
     * JcrPermissionEditor while its lists change.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Role && Objects.equals(id, ((Role) o).id) && Objects.equals(name, ((Role) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
