/*
 * Defines the profile value object and, in its nested Model class, the SQLite table it maps to.
 * Model owns the column names and the create, drop and migration statements that the helper runs.
 * It also supplies the projection used for reads and the conversion of a profile into content
 * values for writes. The readers in QuadedorDatabaseContent rebuild profiles through the full
 * constructor, while the parser fills an empty profile through setters.
 */
package com.quadedor.database.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.quadedor.database.BaseColumnExtra;

/**
 * One profile, with every value held as nullable text. The no-argument constructor and the setters
 * serve the parser, and the full constructor serves the database readers.
 */
public class FederationProfile {

    /**
     * Key used to find a stored row, both when looking a profile up and when updating it.
     */
    private String number;

    private String dni;

    private String club;

    private String date;

    private String name;

    private String surname;

    private String email;

    private String phone;

    private String birthdate;

    private String postalCode;

    /**
     * Line-separated list built by the parser from the "licencias" array.
     */
    private String license;

    /**
     * Line-separated list built by the parser from the "modalidades" array.
     */
    private String modality;

    /**
     * File name stem taken from the image URL, with no path or extension.
     */
    private String imageId;

    private String boatName;

    /**
     * The whole "velapass" JSON object stored as its text form.
     */
    private String velapass;

    /**
     * The parameter order matches the cursor reads in both database loaders. Because every
     * parameter is a string, swapping two of them would compile and put values into the wrong
     * fields.
     */
    public FederationProfile(
            String number,
            String dni,
            String club,
            String date,
            String name,
            String surname,
            String email,
            String phone,
            String birthdate,
            String postalCode,
            String license,
            String modality,
            String imageId,
            String boatName,
            String velapass
    ) {
        this.number = number;
        this.dni = dni;
        this.club = club;
        this.date = date;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.phone = phone;
        this.birthdate = birthdate;
        this.postalCode = postalCode;
        this.license = license;
        this.modality = modality;
        this.imageId = imageId;
        this.boatName = boatName;
        this.velapass = velapass;
    }

    /**
     * Leaves every field null until a setter is called, and getContentValues skips null fields
     * when the profile is written.
     */
    public FederationProfile() {

    }

    public String getNumber() {
        return number;
    }

    public String getDni() {
        return dni;
    }

    public String getClub() {
        return club;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getLicense() {
        return license;
    }

    public String getModality() {
        return modality;
    }

    public String getImageId() {
        return imageId;
    }

    public String getSurname() {
        return surname;
    }

    public String getBoatName() {
        return boatName;
    }

    public String getVelapass() {
        return velapass;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public void setClub(String club) {
        this.club = club;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setBoatName(String boatName) {
        this.boatName = boatName;
    }

    public void setVelapass(String velapass) {
        this.velapass = velapass;
    }

    /**
     * Holds the table schema, with BaseColumns supplying the _ID column name used as the primary
     * key.
     */
    public static abstract class Model implements BaseColumns, BaseColumnExtra {

        /**
         * The statements below build the table from these same constants. Renaming a value here
         * changes the name only in newly created tables, not in existing ones, whose columns keep
         * their old names.
         */
        public static final String TABLE_NAME = "FederationProfile";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_DNI = "dni";
        public static final String COLUMN_NAME_CLUB = "club";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SURNAME = "surname";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_PHONE = "phone";
        public static final String COLUMN_NAME_BIRTHDATE = "birthdate";
        public static final String COLUMN_NAME_POSTAL_CODE = "postalCode";
        public static final String COLUMN_NAME_LICENSE = "license";
        public static final String COLUMN_NAME_MODALITY = "modality";
        public static final String COLUMN_NAME_IMAGE_ID = "imageId";
        public static final String COLUMN_NAME_BOAT_NAME = "boatName";
        public static final String COLUMN_NAME_VELAPASS = "velapass";

        /**
         * The full current schema, so a fresh install gets imageId, boatName and velapass here
         * rather than through the ALTER statements. _ID autoincrements and is the only key, so
         * number is not unique at the database level.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE " + FederationProfile.Model.TABLE_NAME + " (" +
                        FederationProfile.Model._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        FederationProfile.Model.COLUMN_NAME_NUMBER + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_DNI + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_CLUB + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_DATE + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_NAME + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_SURNAME + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_EMAIL + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_PHONE + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_BIRTHDATE + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_POSTAL_CODE + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_LICENSE + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_MODALITY + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_IMAGE_ID + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_BOAT_NAME + " TEXT," +
                        FederationProfile.Model.COLUMN_NAME_VELAPASS + " TEXT" +
                " )";

        /**
         * Drops the table if it exists; only the helper's dropDatabase executes it.
         */
        public static final String SQL_DELETE =
                "DROP TABLE IF EXISTS " + FederationProfile.Model.TABLE_NAME;

        /**
         * Adds imageId and is run by onUpgrade when the stored version is below 2. Rows that
         * existed before read null in the new column.
         */
        public static final String SQL_ALTER_1 =
                "ALTER TABLE " + FederationProfile.Model.TABLE_NAME + " ADD COLUMN " +
                        FederationProfile.Model.COLUMN_NAME_IMAGE_ID + " TEXT;";

        /**
         * Adds boatName and is run by onUpgrade when the stored version is below 3.
         */
        public static final String SQL_ALTER_2 =
                "ALTER TABLE " + FederationProfile.Model.TABLE_NAME + " ADD COLUMN " +
                        FederationProfile.Model.COLUMN_NAME_BOAT_NAME + " TEXT;";

        /**
         * Adds velapass and is run by onUpgrade when the stored version is below 4.
         */
        public static final String SQL_ALTER_3 =
                "ALTER TABLE " + FederationProfile.Model.TABLE_NAME + " ADD COLUMN " +
                        FederationProfile.Model.COLUMN_NAME_VELAPASS + " TEXT;";

        /**
         * Returns a new array of every data column except _ID on each call. Readers find columns
         * by name, so the order here does not matter. Any column the readers fetch must be listed
         * here, though, or getColumnIndex returns -1.
         */
        public static String[] getProjection() {

            String[] projection = {
                    FederationProfile.Model.COLUMN_NAME_NUMBER,
                    FederationProfile.Model.COLUMN_NAME_DNI,
                    FederationProfile.Model.COLUMN_NAME_CLUB,
                    FederationProfile.Model.COLUMN_NAME_DATE,
                    FederationProfile.Model.COLUMN_NAME_NAME,
                    FederationProfile.Model.COLUMN_NAME_SURNAME,
                    FederationProfile.Model.COLUMN_NAME_EMAIL,
                    FederationProfile.Model.COLUMN_NAME_PHONE,
                    FederationProfile.Model.COLUMN_NAME_BIRTHDATE,
                    FederationProfile.Model.COLUMN_NAME_POSTAL_CODE,
                    FederationProfile.Model.COLUMN_NAME_LICENSE,
                    FederationProfile.Model.COLUMN_NAME_MODALITY,
                    FederationProfile.Model.COLUMN_NAME_IMAGE_ID,
                    FederationProfile.Model.COLUMN_NAME_BOAT_NAME,
                    FederationProfile.Model.COLUMN_NAME_VELAPASS
            };

            return projection;

        }

        /**
         * Maps the non-null fields to their columns and skips the null ones. An update therefore
         * leaves those columns as they were, while an insert stores NULL. Empty strings are not
         * null, so they are written.
         */
        public static ContentValues getContentValues(FederationProfile profile) {
            ContentValues values = new ContentValues();

            // Number is included as well. An update matches on it, so it rewrites the same value
            // it matched.
            if (profile.getNumber() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_NUMBER, profile.getNumber());
            }
            if (profile.getDni() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_DNI, profile.getDni());
            }
            if (profile.getClub() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_CLUB, profile.getClub());
            }
            if (profile.getDate() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_DATE, profile.getDate());
            }
            if (profile.getName() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_NAME, profile.getName());
            }
            if (profile.getSurname() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_SURNAME, profile.getSurname());
            }
            if (profile.getEmail() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_EMAIL, profile.getEmail());
            }
            if (profile.getPhone() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_PHONE, profile.getPhone());
            }
            if (profile.getBirthdate() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_BIRTHDATE, profile.getBirthdate());
            }
            if (profile.getPostalCode() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_POSTAL_CODE, profile.getPostalCode());
            }
            if (profile.getLicense() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_LICENSE, profile.getLicense());
            }
            if (profile.getModality() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_MODALITY, profile.getModality());
            }
            if (profile.getImageId() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_IMAGE_ID, profile.getImageId());
            }
            if (profile.getBoatName() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_BOAT_NAME, profile.getBoatName());
            }
            if (profile.getVelapass() != null) {
                values.put(FederationProfile.Model.COLUMN_NAME_VELAPASS, profile.getVelapass());
            }

            return values;
        }
    }
}
