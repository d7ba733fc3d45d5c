/*
 * Checks each SanctionsFrontDAO method against an H2 database filled by data.sql, through a bean
 * looked up in an embedded EJB container. The container starts once per class, while the data is
 * reloaded before every test, so a write such as persistCaseStatus in one test does not change
 * what the next test sees. The front methods take SanctionsDocumentDAO's arguments without the
 * connection, and the assertions fix the documents, fields, hits and counts expected from that
 * data.
 */
package ru.welvatec.sanctions.dao.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.welvatec.sanctions.dao.document.SanctionsDocumentCheckStatus.STOPPED;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.welvatec.sanctions.dao.document.SanctionsDocument;
import ru.welvatec.sanctions.dao.document.SanctionsDocumentDAO;
import ru.welvatec.sanctions.dao.document.SanctionsHit;
import ru.welvatec.sanctions.dao.document.SanctionsStopDescriptorStatistics;

public class SanctionsFrontDAOTest {

    /**
     * Used as both date bounds, giving a one-day range on which the assertions expect only
     * document 2.
     */
    private static final Date DAY = Date.valueOf("2026-02-10");

    private static SanctionsFrontDAO front;

    @BeforeClass
    public static void start() throws Exception {
        front = (SanctionsFrontDAO) SanctionsFrontExample.startContainer().getContext()
                .lookup("java:global/sanctions/SanctionsFrontDAO");
    }

    @Before
    public void fill() throws Exception {
        // Uses the same in-memory database name cc as the container's default URL, so the script
        // reloads the data the bean reads.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:cc", "sa", "")) {
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/data.sql'");
        }
    }

    @Test
    public void isAnyDocumentOfTypeExists() {
        // Types A and B have documents in the data; type C has none.
        assertTrue(front.isAnyDocumentOfTypeExists("A"));
        assertTrue(front.isAnyDocumentOfTypeExists("B"));
        assertFalse(front.isAnyDocumentOfTypeExists("C"));
    }

    @Test
    public void persistCaseStatus() {
        front.persistCaseStatus(1, "T", "CLOSED");
        // Read back with every fetch flag off, since only header columns are checked.
        SanctionsDocument document = front.findByIds(Set.of(1L), false, false, false).get(1L);
        assertEquals("T CLOSED", document.caseTypeCode() + " " + document.caseStatus());
    }

    @Test
    public void obtainDocumentIdsForWhichCaseCancelRequested() {
        front.persistCaseStatus(2, "T", SanctionsDocumentDAO.CASE_STATUS_CANCEL_REQUESTED);
        // The unknown id 99 and the documents without the cancel status are left out.
        assertEquals(Set.of(2L), front.obtainDocumentIdsForWhichCaseCancelRequested(Set.of(1L, 2L, 3L, 99L)));
    }

    @Test
    public void findByIdsFetchesWhatItsFlagsAsk() {
        // Id 99 has no row and is dropped, and the keys come back ascending, as the TreeMap gives
        // them.
        Map<Long, SanctionsDocument> documents = front.findByIds(Set.of(3L, 2L, 99L), true, false, false);
        assertEquals("[2, 3]", documents.keySet().toString());
        assertEquals(STOPPED, documents.get(2L).checkStatus());
        assertEquals("{PAYER=Petrov, PURPOSE=goods} [] []", details(documents.get(2L)));
        // Each call turns on one flag, so only that part is loaded and the other two stay empty.
        assertEquals("{} [SD1, SD2] []", details(front.findByIds(Set.of(2L), false, true, false).get(2L)));
        assertEquals("{} [] [SD1]", details(front.findByIds(Set.of(2L), false, false, true).get(2L)));
    }

    @Test
    public void findAppliesEachFilter() {
        // Empty sets and an empty map act like null and apply no filter, so all three documents
        // come back.
        assertEquals(Set.of(1L, 2L, 3L), front.find(Set.of(), null, null, Set.of(), Set.of(), Set.of(), Set.of(), null,
                null, Map.of(), false, false, false, false, false).keySet());
        assertEquals(Set.of(2L), front.find(Set.of("A"), null, null, Set.of(STOPPED), null, null, null, null, null, null,
                false, false, false, false, false).keySet());
        assertEquals(Set.of(2L), front.find(null, DAY, DAY, null, null, null, null, null, null, null,
                false, false, false, false, false).keySet());
        assertEquals(Set.of(1L, 2L), front.find(null, null, null, null, Set.of("PAYER"), null, null, null, null, null,
                false, false, false, false, false).keySet());
        // searchByIgnoredHits moves the PAYER field-code filter to ignored hits, which matches a
        // different document.
        assertEquals(Set.of(3L), front.find(null, null, null, null, Set.of("PAYER"), null, null, null, null, null,
                false, true, false, false, false).keySet());
        assertEquals(Set.of(1L, 2L), front.find(null, null, null, null, null, Set.of("SD1", "SD3"), null, null, null, null,
                false, false, false, false, false).keySet());
        // Both field conditions must hold at once.
        assertEquals(Set.of(3L), front.find(null, null, null, null, null, null, null, null, null,
                Map.of("PAYER", "Ivanov", "PURPOSE", "goods"), false, false, false, false, false).keySet());
        assertEquals(Set.of(1L, 2L), front.find(null, null, null, null, null, null, null, null, null, null,
                true, false, false, false, false).keySet());
    }

    @Test
    public void obtainStopDescriptorStatisticsAppliesEachFilter() {
        // The text reads documents/hits, and by default only counted hits are included.
        assertEquals("{SD1=2/2, SD2=2/2}", counts(front.obtainStopDescriptorStatistics(null, null, null, null, null, null,
                null, false)));
        // Including ignored hits adds one SD1 hit and the SD3 descriptor.
        assertEquals("{SD1=2/3, SD2=2/2, SD3=1/1}", counts(front.obtainStopDescriptorStatistics(Set.of(), null, null,
                Set.of(), Set.of(), Set.of(), Set.of(), true)));
        // fieldCodes limits which hits are counted, not just which documents are.
        assertEquals("{SD2=1/1}", counts(front.obtainStopDescriptorStatistics(Set.of("A"), null, null, null, null,
                Set.of("PURPOSE"), null, false)));
        assertEquals("{SD2=1/1}", counts(front.obtainStopDescriptorStatistics(null, DAY, DAY, null, Set.of("SD2"), null,
                null, false)));
    }

    /**
     * The TreeMap gives a stable, sorted text to compare.
     */
    private static String counts(Map<String, SanctionsStopDescriptorStatistics> statistics) {
        Map<String, String> counts = new TreeMap<>();
        statistics.forEach((descriptor, counted) -> counts.put(descriptor, counted.documentCount() + "/" + counted.hitCount()));
        return counts.toString();
    }

    /**
     * Hits are sorted because the query has no ORDER BY; the ignored list is compared unsorted.
     */
    private static String details(SanctionsDocument document) {
        return new TreeMap<>(document.fields()) + " "
                + document.hits().stream().map(SanctionsHit::stopDescriptor).sorted().toList() + " "
                + document.ignoredHits().stream().map(SanctionsHit::stopDescriptor).toList();
    }
}
