package ru.welvatec.sanctions.dao.front;

import jakarta.ejb.LocalBean;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.Map;
import java.util.Set;

import ru.welvatec.eclipselink.PbEclipseLinkUtils;
import ru.welvatec.sanctions.dao.document.SanctionsDocument;
import ru.welvatec.sanctions.dao.document.SanctionsDocumentCheckStatus;
import ru.welvatec.sanctions.dao.document.SanctionsDocumentDAO;
import ru.welvatec.sanctions.dao.document.SanctionsStopDescriptorStatistics;

/**
 * DAO реализующий возможности выполняющиеся по запросам с FrontEnd.
 * Текущая реализация представляет собой обертку для
 * реализации {@link ru.welvatec.sanctions.dao.document.SanctionsDocumentDAO}.
 *
 */
@Stateless
@LocalBean
public class SanctionsFrontDAO {

    /**
     * Container-managed persistence context for unit "CC". All SQL in this bean runs on the JDBC
     * connection behind it, so the work shares the caller's transaction.
     */
    @PersistenceContext(unitName = "CC")
    private EntityManager em;

    /**
     * Unwrapped anew on each call instead of cached in a field, because a pooled stateless
     * instance may serve different transactions. The connection stays owned by the entity manager,
     * so nothing here closes it.
     */
    private Connection obtainConnection() {
        return PbEclipseLinkUtils.unwrapConnection(em);
    }

    /*
     * Все методы класса не отмечаются анотациями Transactional и TransactionAttribute.
     */

    /**
     * Проверяет, что существует хотя бы одно поручение заданного типа.
     * @param documentTypeCode
     *  Код рода поручения
     * @return
     *  true, если хотя бы одно поручение этого рода существует
     */
    public boolean isAnyDocumentOfTypeExists(String documentTypeCode) {
        // A fresh DAO with a null constructor argument is built per call and gets the connection
        // as a parameter. This bean therefore holds no DAO state between calls. With no
        // transaction annotations, the EJB default REQUIRED applies: the call joins the caller's
        // transaction or the container starts one.
        SanctionsDocumentDAO documentDAO = new SanctionsDocumentDAO(null);
        return documentDAO.isAnyDocumentOfTypeExists(obtainConnection(), documentTypeCode);
    }

    /**
     * Сохраняет статус дела документа.
     *
     * @param documentId
     *         - документ для которого устанавливаем статус
     * @param caseTypeCode
     *            Код типа дела
     * @param caseStatus
     *            Код статуса дела
     */
    public void persistCaseStatus(long documentId, String caseTypeCode, String caseStatus) {
        // The status write goes through the unwrapped connection. It commits or rolls back with
        // the surrounding container transaction, not on its own.
        SanctionsDocumentDAO documentDAO = new SanctionsDocumentDAO(null);
        documentDAO.persistCaseStatus(obtainConnection(), documentId, caseTypeCode, caseStatus);
    }

    /**
     * Возвращает номера документов, для которых поступила заявка на отмену дела.
     *
     * @param documentIds
     *         - идентификаторы проверяемых документов
     * @return - набор документов, для которых поступила заявка на отмену дела
     */
    public Set<Long> obtainDocumentIdsForWhichCaseCancelRequested(Set<Long> documentIds) {
        // The connection is taken inside the same transaction as any earlier write in this
        // transaction, so the query sees those uncommitted changes.
        SanctionsDocumentDAO documentDAO = new SanctionsDocumentDAO(null);
        return documentDAO.obtainDocumentIdsForWhichCaseCancelRequested(obtainConnection(), documentIds);
    }

    /**
     * Функция для получения информации о документе(ах) по значению ID
     *
     * @param ids
     *            Множество искомых ID документа
     * @param fetchFields
     *            Признак, что возвращаемые документы должны включать загруженные
     *            данные D/W полей (true), иначе только заголовок документа (false)
     * @param fetchHits
     *            Признак, что возвращаемые документы должны включать
     *            сработки документа
     * @param fetchIgnoredHits
     *            Признак, что возвращаемые документы должны включать неучитываемые сработки
     * @return Результирующий Map, включающий список найденных документов
     */
    public Map<Long, SanctionsDocument> findByIds(Set<Long> ids, boolean fetchFields, boolean fetchHits,
            boolean fetchIgnoredHits) {
        // The three fetch flags are passed through unchanged. Only the DAO decides how much of
        // each document is loaded for them.
        SanctionsDocumentDAO documentDAO = new SanctionsDocumentDAO(null);
        return documentDAO.findByIds(obtainConnection(), ids, fetchFields, fetchHits, fetchIgnoredHits);
    }

    /**
     * Функция для получения списка документов по заданным условиям
     *
     * @param documentTypeCodes
     *            Список кодов искомых типов документов
     * @param dateFrom
     *            Требуемая дата начала периода поиска
     * @param dateTo
     *            Требуемая дата конца периода поиска
     * @param checkStatuses
     *            Множество требуемых статусов проверки
     * @param hitFieldCodes
     *            Множество требуемых кодов полей сработавших документов
     * @param stopDescriptors
     *            Множество требуемых стоп-дескрипторов
     * @param sanctionListCodes
     *            Множество требуемых кодов санкционных списков
     * @param riskRatingFrom
     *            Требуемая нижняя граница риск-рейтинга
     * @param riskRatingTo
     *            Требуемая верхняя граница риск-рейтинга
     * @param fieldConditionsEquals
     *            Условия равенства данных полей (Map (код искомого поля, значение искомого поля))
     * @param withoutCaseStatus
     *            Признак поиска документов без статуса дела
     * @param searchByIgnoredHits
     * 			      Признак того, что элементы параметра hitFieldCodes надо искать в списке неучитываемых сработок
     * @param fetchFields
     *            Признак, что возвращаемые документы должны включать загруженные
     *            данные D/W полей (true), иначе только данные заголовка документа (false)
     * @param fetchHits
     *            Признак, что возвращаемые документы должны включать
     *            сработки документа
     * @param fetchIgnoredHits
     *            Признак, что возвращаемые документы должны включать неучитываемые сработки
     * @return Результирующий Map, включающий список найденных документов
     */
    @SuppressWarnings("java:S107")
    public Map<Long, SanctionsDocument> find(Set<String> documentTypeCodes, Date dateFrom, Date dateTo,
            Set<SanctionsDocumentCheckStatus> checkStatuses, Set<String> hitFieldCodes, Set<String> stopDescriptors,
            Set<String> sanctionListCodes, BigDecimal riskRatingFrom, BigDecimal riskRatingTo,
            Map<String, Object> fieldConditionsEquals, boolean withoutCaseStatus, boolean searchByIgnoredHits,
            boolean fetchFields, boolean fetchHits, boolean fetchIgnoredHits) {
        // Every filter, including the null or empty ones, is handed over as it is. This method
        // sets no defaults and checks no ranges; interpreting them is left to the DAO.
        SanctionsDocumentDAO documentDAO = new SanctionsDocumentDAO(null);
        return documentDAO.find(obtainConnection(), documentTypeCodes, dateFrom, dateTo, checkStatuses,
                hitFieldCodes, stopDescriptors, sanctionListCodes, riskRatingFrom, riskRatingTo,
                fieldConditionsEquals, withoutCaseStatus, searchByIgnoredHits, fetchFields, fetchHits, fetchIgnoredHits);
    }

    /**
     * Возвращает статистику по стоп-дескрипторам для заданной выборки поручений
     *
     * @param documentTypeCodes
     *         - коды типов поручений
     * @param dateFrom
     *         - Ограничение на дату начала периода выборки
     * @param dateTo
     *         - Ограничение на дату конца периода выборки
     * @param caseStatusCodes
     *         - Ограничение на статусы дел
     * @param stopDescriptors
     *         - Ограничение на стоп-дескрипторы
     * @param fieldCodes
     *         - Ограничения на D/W поля
     * @param documentIds
     * 			  - Множество ID документов
     *
     * @param includeIgnoredHits
     *         - учитывать неучитываемые сработки
     * @return
     *         - статистика по стоп-дескрипторам:<br/>
     *         <b>Map &lt;стоп-дескриптор, статистика&gt;</b>
     */
    @SuppressWarnings("java:S107")
    public Map<String, SanctionsStopDescriptorStatistics> obtainStopDescriptorStatistics(Set<String> documentTypeCodes,
            Date dateFrom, Date dateTo, Set<String> caseStatusCodes, Set<String> stopDescriptors,
            Set<String> fieldCodes, Set<Long> documentIds, boolean includeIgnoredHits) {
        // Arguments are passed in the same order as declared here, with the connection first.
        // Reordering the parameters of either method needs a matching change at this call.
        SanctionsDocumentDAO documentDAO = new SanctionsDocumentDAO(null);
        return documentDAO.obtainStopDescriptorStatistics(obtainConnection(), documentTypeCodes, dateFrom, dateTo,
                caseStatusCodes, stopDescriptors, fieldCodes, documentIds, includeIgnoredHits);
    }
}
