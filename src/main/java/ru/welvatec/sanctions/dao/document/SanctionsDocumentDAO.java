/*
 * Reads and updates sanctions documents with plain JDBC over a connection that each method
 * receives. Every statement is built from a Query, which is a WHERE clause plus its ordered
 * parameter list, and its conditions refer to the document table through the alias d. The query
 * method binds those parameters, runs the statement and feeds each row to a RowReader callback.
 * load selects the document rows first, then fetches fields and hits with a subquery that repeats
 * the same WHERE clause, and attaches them to the documents by id.
 */
package ru.welvatec.sanctions.dao.document;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * DAO поручений, проверяемых по санкционным спискам. Переданное соединение не фиксирует, не откатывает и не закрывает.
 */
public class SanctionsDocumentDAO {

    /** Код статуса дела: поступила заявка на отмену дела. */
    public static final String CASE_STATUS_CANCEL_REQUESTED = "CANCEL_REQUESTED";

    /**
     * The alias d is required, because every condition built by Query refers to d.id, d.type_code
     * and so on.
     */
    private static final String DOCUMENTS = " FROM sanctions_document d";

    /**
     * The context argument is not used.
     */
    public SanctionsDocumentDAO(Object context) {
        // Every method gets its connection as a parameter, so there is nothing to keep
    }

    /**
     * The SELECT returns at most one row, so the count is 0 or 1. A do-nothing reader is passed
     * because a null reader would make query run the statement as an update.
     */
    public boolean isAnyDocumentOfTypeExists(Connection connection, String documentTypeCode) {
        return query(connection, "SELECT 1 FROM sanctions_document WHERE type_code = ? FETCH FIRST 1 ROWS ONLY",
                Arrays.asList(documentTypeCode), row -> { }) > 0;
    }

    /**
     * The update count is discarded, so an id with no row changes nothing and raises no error.
     */
    public void persistCaseStatus(Connection connection, long documentId, String caseTypeCode, String caseStatus) {
        query(connection, "UPDATE sanctions_document SET case_type_code = ?, case_status = ? WHERE id = ?",
                Arrays.asList(caseTypeCode, caseStatus, documentId), null);
    }

    public Set<Long> obtainDocumentIdsForWhichCaseCancelRequested(Connection connection, Set<Long> documentIds) {
        Set<Long> ids = new HashSet<>();
        // Null or empty ids return an empty set without a query. Passing an empty set to in would
        // drop the id filter and return every cancel-requested document.
        if (documentIds != null && !documentIds.isEmpty()) {
            Query where = new Query().and("d.case_status = ?", CASE_STATUS_CANCEL_REQUESTED).in("d.id", documentIds);
            query(connection, "SELECT d.id" + DOCUMENTS + where.sql, where.params, row -> ids.add(row.getLong(1)));
        }
        return ids;
    }

    public Map<Long, SanctionsDocument> findByIds(Connection connection, Set<Long> ids, boolean fetchFields,
            boolean fetchHits, boolean fetchIgnoredHits) {
        // Same guard as above: an empty id set must mean no documents, while Query.in treats an
        // empty set as no restriction.
        if (ids == null || ids.isEmpty()) {
            return new TreeMap<>();
        }
        return load(connection, new Query().in("d.id", ids), fetchFields, fetchHits, fetchIgnoredHits);
    }

    /**
     * Null arguments, and empty sets or maps, leave their filter out, and the filters that remain
     * are joined with AND. For example, documentTypeCodes {A} with checkStatuses {STOPPED} keeps
     * only stopped documents of type A.
     */
    public Map<Long, SanctionsDocument> find(Connection connection, Set<String> documentTypeCodes, Date dateFrom,
            Date dateTo, Set<SanctionsDocumentCheckStatus> checkStatuses, Set<String> hitFieldCodes,
            Set<String> stopDescriptors, Set<String> sanctionListCodes, BigDecimal riskRatingFrom,
            BigDecimal riskRatingTo, Map<String, Object> fieldConditionsEquals, boolean withoutCaseStatus,
            boolean searchByIgnoredHits, boolean fetchFields, boolean fetchHits, boolean fetchIgnoredHits) {
        // Check statuses are compared by enum name, as stored. searchByIgnoredHits switches only
        // the field-code filter to ignored hits; stop descriptors and list codes always look at
        // counted hits. Each hitIn is its own EXISTS, so different hits of one document may
        // satisfy different filters.
        Query where = new Query().in("d.type_code", documentTypeCodes)
                .and("d.document_date >= ?", dateFrom)
                .and("d.document_date <= ?", dateTo)
                .in("d.check_status", checkStatuses == null ? null : checkStatuses.stream().map(Enum::name).toList())
                .and("d.risk_rating >= ?", riskRatingFrom)
                .and("d.risk_rating <= ?", riskRatingTo)
                .hitIn(searchByIgnoredHits, "field_code", hitFieldCodes)
                .hitIn(false, "stop_descriptor", stopDescriptors)
                .hitIn(false, "sanction_list_code", sanctionListCodes);
        if (fieldConditionsEquals != null) {
            // Each entry becomes a separate EXISTS, so a document must have every listed field
            // with exactly that value. Values are compared as their String.valueOf text; for
            // example, the Integer 5 is compared as "5".
            fieldConditionsEquals.forEach((code, value) -> where.add(" AND EXISTS (SELECT 1 FROM sanctions_document_field f"
                    + " WHERE f.document_id = d.id AND f.field_code = ? AND f.field_value = ?)", code, String.valueOf(value)));
        }
        // Keeps only documents with no case status set.
        if (withoutCaseStatus) {
            where.add(" AND d.case_status IS NULL");
        }
        return load(connection, where, fetchFields, fetchHits, fetchIgnoredHits);
    }

    public Map<String, SanctionsStopDescriptorStatistics> obtainStopDescriptorStatistics(Connection connection,
            Set<String> documentTypeCodes, Date dateFrom, Date dateTo, Set<String> caseStatusCodes,
            Set<String> stopDescriptors, Set<String> fieldCodes, Set<Long> documentIds, boolean includeIgnoredHits) {
        // Conditions on h filter the joined hit rows themselves, not just the documents, so only
        // matching hits are counted.
        Query where = new Query().in("d.type_code", documentTypeCodes)
                .and("d.document_date >= ?", dateFrom)
                .and("d.document_date <= ?", dateTo)
                .in("d.case_status", caseStatusCodes)
                .in("h.stop_descriptor", stopDescriptors)
                .in("h.field_code", fieldCodes)
                .in("d.id", documentIds);
        // Without this flag only hits with ignored = FALSE are joined.
        if (!includeIgnoredHits) {
            where.add(" AND h.ignored = FALSE");
        }
        Map<String, SanctionsStopDescriptorStatistics> statistics = new HashMap<>();
        // Per stop descriptor, COUNT(DISTINCT d.id) gives the number of documents and COUNT(*) the
        // number of hits. For example, one document with two SD1 hits gives 1 document and 2 hits.
        query(connection, "SELECT h.stop_descriptor, COUNT(DISTINCT d.id), COUNT(*)" + DOCUMENTS
                + " JOIN sanctions_hit h ON h.document_id = d.id" + where.sql + " GROUP BY h.stop_descriptor",
                where.params, row -> statistics.put(row.getString(1),
                        new SanctionsStopDescriptorStatistics(row.getLong(2), row.getLong(3))));
        return statistics;
    }

    private static Map<Long, SanctionsDocument> load(Connection connection, Query where, boolean fetchFields,
            boolean fetchHits, boolean fetchIgnoredHits) {
        // The TreeMap orders the result by ascending id. Columns of d.* are read by position, so
        // the table must list id, type code, date, check status, risk rating, case type and case
        // status first, in that order.
        Map<Long, SanctionsDocument> documents = new TreeMap<>();
        query(connection, "SELECT d.*" + DOCUMENTS + where.sql, where.params,
                row -> documents.put(row.getLong(1), new SanctionsDocument(row.getLong(1), row.getString(2), row.getDate(3),
                        SanctionsDocumentCheckStatus.valueOf(row.getString(4)), row.getBigDecimal(5), row.getString(6),
                        row.getString(7), new HashMap<>(), new ArrayList<>(), new ArrayList<>())));
        // Fields and hits are selected for the same documents, by the same conditions
        String ofDocuments = " WHERE document_id IN (SELECT d.id" + DOCUMENTS + where.sql + ")";
        // The subquery reuses where.sql, so where.params is bound again in the same order. If a
        // document has the same field code twice, the later row wins in the map.
        if (fetchFields) {
            query(connection, "SELECT document_id, field_code, field_value FROM sanctions_document_field" + ofDocuments,
                    where.params, row -> documents.get(row.getLong(1)).fields().put(row.getString(2), row.getString(3)));
        }
        // One query serves both kinds of hits. With both flags false it is skipped and both lists
        // stay empty.
        if (fetchHits || fetchIgnoredHits) {
            query(connection, "SELECT document_id, field_code, stop_descriptor, sanction_list_code, ignored"
                    + " FROM sanctions_hit" + ofDocuments, where.params, row -> {
                        SanctionsDocument document = documents.get(row.getLong(1));
                        boolean ignored = row.getBoolean(5);
                        // Each hit goes to ignoredHits or hits according to its ignored column,
                        // and is kept only if that kind was asked for.
                        if (ignored ? fetchIgnoredHits : fetchHits) {
                            (ignored ? document.ignoredHits() : document.hits())
                                    .add(new SanctionsHit(row.getString(2), row.getString(3), row.getString(4)));
                        }
                    });
        }
        return documents;
    }

    /** Runs the SQL and hands each row to the reader; with no reader it is an update. Returns the rows' count. */
    private static int query(Connection connection, String sql, List<?> params, RowReader reader) {
        // Parameters are bound by position starting at 1, so the order in which values were added
        // to the Query must match the order of the ? marks in the SQL.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            if (reader == null) {
                return statement.executeUpdate();
            }
            // The row count returned here is what isAnyDocumentOfTypeExists compares with zero.
            int count = 0;
            try (ResultSet row = statement.executeQuery()) {
                for (; row.next(); count++) {
                    reader.read(row);
                }
            }
            return count;
        } catch (SQLException e) {
            // The cause is kept inside an unchecked exception, so the DAO methods declare no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Callback for one row. It may throw SQLException, which query wraps.
     */
    private interface RowReader {
        void read(ResultSet row) throws SQLException;
    }

    /** A WHERE clause with its parameters. */
    private static final class Query {

        /**
         * Starting with 1 = 1 lets every condition be appended as " AND ...", whichever comes
         * first, and gives a valid clause when there are no filters.
         */
        private final StringBuilder sql = new StringBuilder(" WHERE 1 = 1");
        /**
         * Holds the values in the same order as their ? marks in sql.
         */
        private final List<Object> params = new ArrayList<>();

        /**
         * Appends raw SQL with its values, so the condition must carry its own leading space and
         * AND.
         */
        Query add(String condition, Object... values) {
            sql.append(condition);
            params.addAll(Arrays.asList(values));
            return this;
        }

        /** Adds the condition unless its value is null. */
        Query and(String condition, Object value) {
            return value == null ? this : add(" AND " + condition, value);
        }

        /** Adds "column IN (values)" unless the values are null or empty. */
        Query in(String column, Collection<?> values) {
            // For three values this appends " AND col IN (?, ?, ?)" with the values in the
            // collection's iteration order.
            return values == null || values.isEmpty() ? this : add(" AND " + column + " IN (?"
                    + ", ?".repeat(values.size() - 1) + ")", values.toArray());
        }

        /** Adds "a hit, ignored or counted, has one of the values in the column" unless they are empty. */
        Query hitIn(boolean ignored, String column, Collection<?> values) {
            // The parenthesis opened by EXISTS is closed by the last add, which has no values. For
            // example, hitIn(false, "stop_descriptor", {SD1, SD3}) appends " AND EXISTS (SELECT 1
            // FROM sanctions_hit h WHERE h.document_id = d.id AND h.ignored = ? AND
            // h.stop_descriptor IN (?, ?))" with the parameters false followed by the two codes.
            return values == null || values.isEmpty() ? this : add(" AND EXISTS (SELECT 1 FROM sanctions_hit h"
                    + " WHERE h.document_id = d.id AND h.ignored = ?", ignored).in("h." + column, values).add(")");
        }
    }
}
