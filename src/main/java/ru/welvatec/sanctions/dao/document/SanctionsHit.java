package ru.welvatec.sanctions.dao.document;

/**
 * Сработка документа: поле, стоп-дескриптор и код санкционного списка.
 */
public record SanctionsHit(String fieldCode, String stopDescriptor, String sanctionListCode) {
}
