/*
 * Stores and reads delayed transactions in a Nitrite object database. The three-argument
 * constructor only records the file path and credentials, and the file is opened lazily by
 * isDatabaseAvailable on first use. The no-argument constructor opens an in-memory database at
 * once. Every read and write first goes through isDatabaseAvailable, so an unopenable database
 * makes the writes do nothing and the read return an empty list.
 */
package com.wellelia.paymentlibrary;

import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.objects.Cursor;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;

/** Сервис для работы с базой данных */
class PLDatabaseService {
    private String dbPath;
    private String username;
    private String password;

    /**
     * Stays null until an open succeeds, and isDatabaseAvailable uses that null to decide whether
     * to try opening again.
     */
    private Nitrite db;

    PLDatabaseService(String path, String initialUsername, String initialPassword) {
        dbPath = path;
        username = initialUsername;
        password = initialPassword;
    }

    /** Конструктор для базы в памяти */
    PLDatabaseService() {
        // Because db is set here, isDatabaseAvailable returns true at once and never touches the
        // null path fields.
        db = Nitrite.builder()
                .openOrCreate();
    }

    /** Проверка доступности базы данных */
    boolean isDatabaseAvailable() {
        if (db != null) {
            return true;
        }

        boolean result = false;

        try {
            // Any exception while opening leaves result false and db unchanged, so the next call
            // tries to open the file again.
            db = Nitrite.builder()
                    .filePath(dbPath)
                    .openOrCreate(username, password);
            result = (db != null);
        }
        catch (Exception e) { }

        return result;
    }

    /** Добавление новой транзакции */
    void insertDelayedTransaction(PLDelayedTransaction delayedTransaction) {
        if (!isDatabaseAvailable()) {
            return;
        }

        // A null transaction is ignored rather than passed to the repository.
        if (delayedTransaction == null) {
            return;
        }

        ObjectRepository<PLDelayedTransaction> db_object_repository_delayedTransactions =
                db.getRepository(PLDelayedTransaction.class);

        db_object_repository_delayedTransactions.insert(delayedTransaction);
    }

    /** Изменение транзакции */
    void updateDelayedTransaction(PLDelayedTransaction delayedTransaction) {
        if (!isDatabaseAvailable()) {
            return;
        }

        if (delayedTransaction == null) {
            return;
        }

        ObjectRepository<PLDelayedTransaction> db_object_repository_delayedTransactions =
                db.getRepository(PLDelayedTransaction.class);

        // Nitrite finds the stored object by its @Id field, creationDate, so the passed object
        // must keep the creationDate it was inserted with.
        db_object_repository_delayedTransactions.update(delayedTransaction);
    }

    /** Чтение списка транзакций, без ответного кода от сервера */
    List<PLDelayedTransaction> getDelayedTransactionsWithoutResponseCode() {
        if (!isDatabaseAvailable()) {
            return new ArrayList<>();
        }

        ObjectRepository<PLDelayedTransaction> db_object_repository_delayedTransactions =
                db.getRepository(PLDelayedTransaction.class);

        // Selects records whose responseCode is still null; the filter names the field through
        // PLDelayedTransaction.objectFieldResponseCode, which has to equal that field's name.
        Cursor<PLDelayedTransaction> db_cursor_delayedTransactions =
                db_object_repository_delayedTransactions.find(ObjectFilters.eq(
                        PLDelayedTransaction.objectFieldResponseCode, null));

        return db_cursor_delayedTransactions.toList();
    }
}
