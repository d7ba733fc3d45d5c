package ru.welvatec.sanctions.dao.document;

/**
 * Статистика по стоп-дескриптору: число документов с учитываемыми сработками на нем и число этих сработок.
 */
public record SanctionsStopDescriptorStatistics(long documentCount, long hitCount) {
}
