/*
 * Stored by name in check_status and read back with valueOf.
 */
package ru.welvatec.sanctions.dao.document;

/**
 * Статус проверки документа.
 */
public enum SanctionsDocumentCheckStatus {
    NOT_CHECKED, PASSED, STOPPED
}
