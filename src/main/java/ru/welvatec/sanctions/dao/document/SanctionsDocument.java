package ru.welvatec.sanctions.dao.document;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;

/**
 * Документ (поручение), проверяемый по санкционным спискам: заголовок, D/W поля (Map код - значение),
 * учитываемые и неучитываемые сработки. Незагруженные поля и сработки остаются пустыми.
 */
public record SanctionsDocument(long id, String documentTypeCode, Date date, SanctionsDocumentCheckStatus checkStatus,
        BigDecimal riskRating, String caseTypeCode, String caseStatus, Map<String, String> fields,
        List<SanctionsHit> hits, List<SanctionsHit> ignoredHits) {
}
