/*
 * Starts an embedded EJB container with an H2 data source resource named CC. main looks up
 * SanctionsFrontDAO and prints each argument with its check result. The test reuses
 * startContainer, and try-with-resources closes the container when main ends.
 */
package ru.welvatec.sanctions.dao.front;

import jakarta.ejb.embeddable.EJBContainer;

import java.util.Properties;

/**
 * Играет роль FrontEnd: для каждого кода рода поручения из аргументов печатает код и isAnyDocumentOfTypeExists.
 */
public class SanctionsFrontExample {

    public static EJBContainer startContainer() {
        Properties properties = new Properties();
        properties.put("CC", "new://Resource?type=DataSource");
        properties.put("CC.JdbcDriver", "org.h2.Driver");
        // The cc.url system property replaces the JDBC URL. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive after its last connection closes.
        properties.put("CC.JdbcUrl", System.getProperty("cc.url", "jdbc:h2:mem:cc;DB_CLOSE_DELAY=-1"));
        return EJBContainer.createEJBContainer(properties);
    }

    public static void main(String[] args) throws Exception {
        try (EJBContainer container = startContainer()) {
            SanctionsFrontDAO front = (SanctionsFrontDAO) container.getContext()
                    .lookup("java:global/sanctions/SanctionsFrontDAO");
            for (String documentTypeCode : args) {
                System.out.println(documentTypeCode + " " + front.isAnyDocumentOfTypeExists(documentTypeCode));
            }
        }
    }
}
