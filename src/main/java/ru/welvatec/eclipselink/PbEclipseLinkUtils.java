/*
 * A single static helper that asks EntityManager.unwrap for the underlying java.sql.Connection,
 * for code that works with plain JDBC.
 */
package ru.welvatec.eclipselink;

import jakarta.persistence.EntityManager;

import java.sql.Connection;

/**
 * Утилиты для работы с EclipseLink.
 */
public final class PbEclipseLinkUtils {

    /**
     * Возвращает JDBC соединение текущей транзакции; им владеет менеджер сущностей.
     */
    public static Connection unwrapConnection(EntityManager em) {
        return em.unwrap(Connection.class);
    }
}
