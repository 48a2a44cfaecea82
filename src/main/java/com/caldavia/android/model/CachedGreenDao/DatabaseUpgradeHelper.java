/*
 * Upgrades an existing on-disk schema by running each registered migration whose version is above
 * the database's old version, in ascending version order.
 */
package com.caldavia.android.model.CachedGreenDao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    private interface Migration {
        Integer getVersion();
        void runMigration(Database db);
    }

    private static class CameraTypeMigration implements Migration {
        @Override
        public Integer getVersion() {
            return 2;
        }

        @Override
        public void runMigration(Database db) {
            // Adds CAMERA_USED to tables created before version 2; DEFAULT 0 fills it for existing
            // rows, matching the default of ClipEntity's int field.
            db.execSQL("ALTER TABLE " + ClipEntityDao.TABLENAME + " ADD COLUMN " + ClipEntityDao.Properties.CameraUsed.columnName + " INTEGER DEFAULT 0");
        }
    }

    public DatabaseUpgradeHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {

        List<Migration> migrations = getMigrations();
        for (Migration migration : migrations) {
            // A migration runs only when the database predates its version: oldVersion 1 runs the
            // version 2 migration, while oldVersion 2 skips it; newVersion is not consulted.
            if (oldVersion < migration.getVersion()) {
                migration.runMigration(db);
            }
        }

    }

    private List<Migration> getMigrations() {
        List<Migration> migrations = new ArrayList<>();

        // migrations in order here
        migrations.add(new CameraTypeMigration());

        // sort to make sure they're definitely in the right order
        Collections.sort(migrations, new Comparator<Migration>() {
            @Override
            public int compare(Migration o1, Migration o2) {
                return o1.getVersion().compareTo(o2.getVersion());
            }
        });
        return migrations;
    }
}
