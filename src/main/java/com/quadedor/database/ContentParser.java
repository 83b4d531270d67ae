/*
 * Applies a JSON content sync to the local SQLite store and to app preferences. The document
 * carries settings, a lastVersion, and added, updated and deleted lists for languages, keywords,
 * categories, itineraries and points. parseFile reads the text from a private file and hands it to
 * parseContent. parseContent stores the version and settings, applies language changes, picks a
 * selected language if none is stored, then applies keyword, category, route and point changes in
 * that order. Inserts gather rows first and write each table in its own transaction; updates
 * either change rows in place or delete and reinsert them. Deletes also remove linked rows and
 * stored image files.
 */
package com.quadedor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.data.Route;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct one instance before calling parseFile or parseContent, since the constructor opens the
 * database handle that every other method uses.
 */
public class ContentParser {

  /**
   * Writable handle opened once in the constructor and shared by every insert, update and delete
   * below. Transactions are begun and ended on it one table at a time.
   */
  private SQLiteDatabase database;
  /**
   * Used for preferences, resources, private files and the CityContentManager lookups.
   */
  private Context        context;

  public ContentParser(Context context, boolean restartDatabase) {
    this.context = context;
    CityContentContract contract = new CityContentContract();
    CityContentContract.CityContentDbHelper mDbHelper = contract.createHelper(context);
    // The handle must be open before restartDatabase, which receives it.
    database = mDbHelper.getWritableDatabase();
    if (restartDatabase)
      mDbHelper.restartDatabase(database);
  }

  /**
   * Reads the named file from app-private storage and applies it. A missing or unreadable file
   * yields an empty string, which the JSON parse rejects inside parseContent, so nothing is
   * changed.
   */
  public void parseFile(String filename) {
    String data = obtainData(filename);
    parseContent(data);
  }

  /**
   * Expects a root object with settings, lastVersion, added, updated and deleted. Any exception
   * not caught by an inner step ends the whole sync at that point; the steps already applied stay
   * applied.
   */
  public void parseContent(String data) {
    try {
      // Jackson maps JSON objects to maps and arrays to lists, so each cast below encodes the
      // expected document shape. A mismatched shape throws ClassCastException when the value is
      // used, and the outer catch ends the sync there.
      HashMap<String, Object> rootNode = new ObjectMapper().readValue(data, HashMap.class);
      ArrayList<HashMap<String, String>> settingsArray = (ArrayList<HashMap<String, String>>) rootNode.get("settings");
      // A missing added, updated or deleted object leaves null here. The first get on it below
      // throws, and the outer catch skips every later step.
      HashMap<String, ArrayList> addedObject = (HashMap<String, ArrayList>) rootNode.get("added");
      HashMap<String, ArrayList> updatedObject = (HashMap<String, ArrayList>) rootNode.get("updated");
      HashMap<String, ArrayList> deletedObject = (HashMap<String, ArrayList>) rootNode.get("deleted");

      // Save the current server's content version
      try {
        SharedPreferences sharedPref = context.getSharedPreferences("TapCitiesPreferences",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // lastVersion must arrive as a JSON string; for example "42" is stored as 42. A numeric or
        // absent value throws, is only logged, and the previously stored version stays.
        editor.putInt("serverContentVersion", Integer.parseInt((String) rootNode.get("lastVersion")));
        editor.apply();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Settings run first. A missing settings list throws inside storeSettings, and nothing else
      // is applied.
      storeSettings(settingsArray);
      // Languages are applied before the selected-language block, so that block runs after this
      // document's language changes are written.
      insertLanguages((ArrayList<HashMap<String, String>>) addedObject.get("languages"));
      updateLanguages((ArrayList<HashMap<String, String>>) updatedObject.get("languages"));
      deleteLanguages((ArrayList<HashMap<String, String>>) deletedObject.get("languages"));

      // This is a different preferences file from the fixed-name one used for the version and
      // settings; the selected language id lives here.
      String sharedPreferencesKey = context.getResources().getString(R.string.app_preferences);
      SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
      String selectedLanguageId;
      try {
        // A language is picked only when none is stored yet, so a stored choice is not replaced by
        // a sync.
        if (sharedPreferences.getString("selectedLanguageId", "").length() == 0) {
          String deviceLanguage = Locale.getDefault().getLanguage();
          ArrayList<String> languageCodes = CityContentManager.getLanguageCodes(context);
          // For example, device language "es" with stored codes ["en","es"] selects the id of
          // "es". Device language "de" instead falls back to the DEFAULT_LANGUAGE_ID setting.
          if (languageCodes.contains(deviceLanguage))
            selectedLanguageId = CityContentManager.getLanguageIdByCode(deviceLanguage, context);
          else {
            selectedLanguageId = getDefaultLanguageId(settingsArray);
            // The fallback also switches the app's resource locale to the default language and
            // keeps the current country. For example, device de_AT with default code "en" becomes
            // en_AT.
            Configuration conf = context.getResources().getConfiguration();
            String languageCode = CityContentManager.getLanguageCodeById(selectedLanguageId, context);
            String countryCode = "";
            if (conf.locale != null)
              countryCode = conf.locale.getCountry();
            conf.locale = new Locale(languageCode, countryCode);
            context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
          }
          // The id is saved last, so a NullPointerException anywhere above leaves it unset and the
          // next parse tries again.
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putString("selectedLanguageId", selectedLanguageId);
          editor.apply();
        }
      } catch (NullPointerException e) {
      }

      // Keywords and categories come before routes and points. Within each kind, added lists are
      // applied first, then updated, then deleted.
      insertKeywords((ArrayList<HashMap<String, String>>) addedObject.get("keywords"));
      updateKeywords((ArrayList<HashMap<String, String>>) updatedObject.get("keywords"));
      deleteKeywords((ArrayList<HashMap<String, String>>) deletedObject.get("keywords"));
      insertCategories((ArrayList<HashMap<String, String>>) addedObject.get("categories"));
      updateCategories((ArrayList<HashMap<String, String>>) updatedObject.get("categories"));
      deleteCategories((ArrayList<HashMap<String, String>>) deletedObject.get("categories"));
      // Itineraries in the document are stored in the route, routePoint and routeCoordinates
      // tables.
      insertRoutes((ArrayList<HashMap<String, Object>>) addedObject.get("itineraries"));
      updateRoutes((ArrayList<HashMap<String, Object>>) updatedObject.get("itineraries"));
      deleteRoutes((ArrayList<HashMap<String, Object>>) deletedObject.get("itineraries"));
      insertPointsOfInterest((ArrayList<HashMap<String, Object>>) addedObject.get("points"));
      updatePointsOfInterest((ArrayList<HashMap<String, Object>>) updatedObject.get("points"));
      deletePointsOfInterest((ArrayList<HashMap<String, Object>>) deletedObject.get("points"));

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the whole file as text, or an empty string when the file cannot be opened.
   */
  private String obtainData(String filename) {
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = context.openFileInput(filename);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    Writer writer = new StringWriter();

    // Reads 1024-character chunks decoded as UTF-8 and appends them to an in-memory writer.
    char[] buffer = new char[1024];
    try {
      if (fileInputStream != null) {
        int n;
        try {
          Reader reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
          while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } finally {
      try {
        // Runs whether or not reading failed. Closing the file stream also ends the reader built
        // on it.
        if (fileInputStream != null) {
          fileInputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    String jsonString = writer.toString();
    return jsonString;
  }

  /**
   * Copies known server settings into the fixed-name preferences file.
   */
  private void storeSettings(ArrayList<HashMap<String, String>> settingsArray) {
    SharedPreferences sharedPref = context.getSharedPreferences("TapCitiesPreferences",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    // Each entry has a name and a string value, and names not listed below are ignored. A bad
    // entry, such as a null name or an unparsable number, is logged and skipped on its own.
    for (HashMap<String, String> paramObject : settingsArray) {
      try {
        String parameterKey = paramObject.get("name");
        if (parameterKey.equals("INIT_LATITUDE")) {
          // For example, "40.4168" is stored as 40.4168f; a float keeps about seven significant
          // digits.
          editor.putFloat("startingPointLatitude", Float.parseFloat(paramObject.get("value")));
        } else if (parameterKey.equals("INIT_LONGITUDE")) {
          editor.putFloat("startingPointLongitude", Float.parseFloat(paramObject.get("value")));
        } else if (parameterKey.equals("TIMEZONE")) {
          editor.putString("timeZone", paramObject.get("value"));
        } else if (parameterKey.equals("NEW_PROMOS")) {
          // Only a value of 1 sets the flag. A value of 0, or anything else, leaves the stored
          // flag as it was instead of clearing it.
          if (Integer.parseInt(paramObject.get("value")) == 1) {
            editor.putBoolean("areThereNewPromos", true);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // All settings are written by one asynchronous apply after the loop.
    editor.apply();
  }

  /**
   * Returns the value of the first DEFAULT_LANGUAGE_ID entry, or an empty string when no entry has
   * that name. Entries with a null name throw, are logged and are passed over.
   */
  private String getDefaultLanguageId(ArrayList<HashMap<String, String>> settingsArray) {
    String languageId;
    for (HashMap<String, String> paramObject : settingsArray) {
      try {
        String parameterKey = paramObject.get("name");
        if (parameterKey.equals("DEFAULT_LANGUAGE_ID")) {
          languageId = paramObject.get("value");
        } else
          continue;
        return languageId;
      } catch (Exception e) {
        e.printStackTrace();
        continue;
      }
    }
    return "";
  }

  /**
   * Builds rows from id, shortName and name first, then inserts them all in one transaction. A
   * record that fails while building is skipped.
   */
  private void insertLanguages(ArrayList<HashMap<String, String>> languagesArray) {
    ArrayList<ContentValues> valuesArray = new ArrayList<>();
    for (HashMap<String, String> languageObject : languagesArray) {
      try {
        ContentValues values = new ContentValues();
        values.put("id", languageObject.get("id"));
        values.put("code",
            languageObject.get("shortName"));
        values.put("name", languageObject.get("name"));
        valuesArray.add(values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // setTransactionSuccessful is reached even when single inserts fail, so every row that did
    // insert is committed together.
    database.beginTransaction();
    for (ContentValues values : valuesArray) {
      try {
        // SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing, so a
        // rejected row does not reach the catch. "nullable" is used only as the null-column hack
        // when the values are empty.
        database.insert("language",
            "nullable", values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Uses the same two-phase pattern as languages. The document's keyword text goes into the name
   * column.
   */
  private void insertKeywords(ArrayList<HashMap<String, String>> keywordsArray) {
    ArrayList<ContentValues> valuesArray = new ArrayList<>();
    for (HashMap<String, String> keywordObject : keywordsArray) {
      try {
        ContentValues values = new ContentValues();
        values.put("id",
            keywordObject.get("id"));
        values.put("name",
            keywordObject.get("keyword"));
        valuesArray.add(values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.beginTransaction();
    for (ContentValues values : valuesArray) {
      try {
        database.insert("keyword",
            "nullable", values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Builds a category row per record, fetching its image and icon files first, then inserts all
   * rows in one transaction.
   */
  private void insertCategories(ArrayList<HashMap<String, String>> categoriesArray) {
    ArrayList<ContentValues> valuesArray = new ArrayList<>();
    for (HashMap<String, String> categoryObject : categoriesArray) {
      try {
        // A missing parent_id marks a top-level category and is stored as "0".
        String parentId = categoryObject.get("parent_id");
        if (parentId == null)
          parentId = "0";
        String imageName = categoryObject.get("imageFile");
        if (imageName == null)
          imageName = "";
        // Image and icon files are fetched before the row is built. A failed fetch is handled
        // inside ensureImageExistence and does not stop the row.
        if (imageName.length() > 0)
          ensureImageExistence(imageName, false);
        String iconName = categoryObject.get("iconFile");
        if (iconName == null)
          iconName = "";
        if (iconName.length() > 0)
          ensureImageExistence(iconName, true);
        // Joins highlight_point_1 to highlight_point_3 with commas and skips null and the text
        // "null". For example, "12", "null", "40" gives "12,40".
        String highlighted = "";
        int totalHighlights = 3;
        int i = 0;
        while (i < totalHighlights) {
          i++;
          try {
            String highlightedId = categoryObject.get("highlight_point_" + i);
            if ((highlightedId != null) && (!highlightedId.equals("null"))) {
              if (i > 1)
                highlighted += ",";
              highlighted += highlightedId;
            }
          } catch (Exception e) {
            e.printStackTrace();
            break;
          }
        }
        // Flags arrive as "0" or "1" and are stored as "false" or "true"; other values pass
        // through unchanged. A missing flag throws here, so the whole category is skipped.
        String showGallery = categoryObject.get("show_gallery");
        if (showGallery.equals("0"))
          showGallery = "false";
        else if (showGallery.equals("1"))
          showGallery = "true";
        String hideAll = categoryObject.get("hide_default_all");
        if (hideAll.equals("0"))
          hideAll = "false";
        else if (hideAll.equals("1"))
          hideAll = "true";
        String hideMap = categoryObject.get("hide_map");
        if (hideMap.equals("0"))
          hideMap = "false";
        else if (hideMap.equals("1"))
          hideMap = "true";
        String enabled = categoryObject.get("enabled");
        if (enabled.equals("0"))
          enabled = "false";
        else if (enabled.equals("1"))
          enabled = "true";
        ContentValues values = new ContentValues();
        values.put("id",
            categoryObject.get("id"));
        values.put("slug", categoryObject.get("slug"));
        values.put("parentId", parentId);
        values.put("name",
            categoryObject.get("name"));
        values.put("position",
            categoryObject.get("position"));
        values.put("pointsOrder",
            categoryObject.get("point_order"));
        values.put("imageName", imageName);
        values.put("iconName", iconName);
        values.put("highlighted", highlighted);
        values.put("showGallery", showGallery);
        values.put("hideAll", hideAll);
        values.put("hideMap", hideMap);
        values.put("enabled", enabled);
        valuesArray.add(values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.beginTransaction();
    for (ContentValues values : valuesArray) {
      try {
        database.insert("category",
            "nullable", values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Builds point, image and keyword-link rows for every record, then writes each table in its own
   * transaction.
   */
  private void insertPointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterestArray) {
    ArrayList<ContentValues> pointsOfInterestValuesArray = new ArrayList<>();
    ArrayList<ContentValues> imagesValuesArray = new ArrayList<>();
    ArrayList<ContentValues> keywordsValuesArray = new ArrayList<>();
    for (HashMap<String, Object> pointOfInterestObject : pointsOfInterestArray) {
      try {
        // When timetables is an object, the map's toString gives text like {1=9-14, 2=closed}. A
        // missing key throws, and the point is skipped.
        String schedule = pointOfInterestObject.get("timetables").toString();
        // Quote the numeric keys in front of every '=' of the timetable text
        ArrayList<Integer> indexes = new ArrayList<>();
        int i;
        // Each '=' records two positions: the start of the digit run before it, and the '='
        // itself. In {1=a, 2=b} the first '=' is at index 2 and its digit starts at 1, so 1 and 2
        // are recorded.
        for (i = 0; i < schedule.length(); i++)
          if (schedule.charAt(i) == '=') {
            for (int j = i - 1; j >= 0; j--) {
              if (!Character.isDigit(schedule.charAt(j))) {
                indexes.add(j + 1);
                break;
              }
            }
            indexes.add(i);
          }
        // Inserting from the last position backward keeps the earlier positions valid, because
        // each insert only shifts the text after it. For example, {1=a} becomes {'1'=a}.
        for (i = indexes.size() - 1; i >= 0; i--)
          schedule = new StringBuilder(schedule).insert(indexes.get(i), "'").toString();
        // Here a null flag also means false, unlike categories, where a null flag skips the
        // record.
        String enabled = (String) pointOfInterestObject.get("enabled");
        if ((enabled == null) || (enabled.equals("0")))
          enabled = "false";
        else if (enabled.equals("1"))
          enabled = "true";

        String bookable = (String) pointOfInterestObject.get("bookable");
        if ((bookable == null) || (bookable.equals("0")))
          bookable = "false";
        else if (bookable.equals("1"))
          bookable = "true";

        // The document's reservable flag is stored in the coupon column.
        String coupon = (String) pointOfInterestObject.get("reservable");
        if ((coupon == null) || (coupon.equals("0")))
          coupon = "false";
        else if (coupon.equals("1"))
          coupon = "true";

        ContentValues pointOfInterestValues = new ContentValues();
        pointOfInterestValues.put("id", (String) pointOfInterestObject.get("id"));
        pointOfInterestValues.put("slug",
            (String) pointOfInterestObject.get("slug"));
        pointOfInterestValues.put("categoryId",
            (String) pointOfInterestObject.get("category_id"));
        pointOfInterestValues.put("name",
            (String) pointOfInterestObject.get("name"));
        pointOfInterestValues.put("orderNumber",
            (String) pointOfInterestObject.get("order_position"));
        pointOfInterestValues.put("description",
            (String) pointOfInterestObject.get("description"));
        pointOfInterestValues.put("address",
            (String) pointOfInterestObject.get("address"));
        pointOfInterestValues.put("phone",
            (String) pointOfInterestObject.get("tel"));          
        pointOfInterestValues.put("email",
            (String) pointOfInterestObject.get("email"));
        pointOfInterestValues.put("website",
            (String) pointOfInterestObject.get("web_address"));
        pointOfInterestValues.put("facebook",
            (String) pointOfInterestObject.get("facebook"));     
        pointOfInterestValues.put("twitter",
            (String) pointOfInterestObject.get("twitter"));
        pointOfInterestValues.put("schedule",
            schedule);          
        pointOfInterestValues.put("prices",
            (String) pointOfInterestObject.get("price"));
        pointOfInterestValues.put("others",
            (String) pointOfInterestObject.get("otros"));          
        pointOfInterestValues.put("promoTitle",
            (String) pointOfInterestObject.get("promo_title"));
        pointOfInterestValues.put("promoText",
            (String) pointOfInterestObject.get("promo_description"));   
        pointOfInterestValues.put("promoImage",
            (String) pointOfInterestObject.get("imagePromo"));
        pointOfInterestValues.put("latitude",
            (String) pointOfInterestObject.get("latitude"));
        pointOfInterestValues.put("longitude",
            (String) pointOfInterestObject.get("longitude"));
        pointOfInterestValues.put("enabled", enabled);
        pointOfInterestValues.put("tip",
            (String) pointOfInterestObject.get("tip"));
        pointOfInterestValues.put("bookable", bookable);
        pointOfInterestValues.put("coupon", coupon);
        // Derives the numeric price column from the tip field, read as JSON keyed by language id.
        // For example, {"1":"12,50 €"} with language 1 gives 12.5. Bad JSON, a missing key or
        // unparsable text leaves price unset, and the point is still stored.
        try {
          SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
          String selectedLanguageId = sharedPreferencesManager.getSelectedLanguageId("");
          Object oTips = pointOfInterestObject.get("tip");
          JSONObject jsonTips = new JSONObject((String) oTips);
          String tips = jsonTips.getString(selectedLanguageId);
          double priceAsNumber = parsePrice(tips, Locale.FRANCE);
          pointOfInterestValues.put("price", priceAsNumber);
        } catch (ParseException | NullPointerException | JSONException e) {

        }
        // The point row is queued before its images and keywords. If the images list is missing,
        // the point is still stored but its keyword links are not queued.
        pointsOfInterestValuesArray.add(pointOfInterestValues);
        ArrayList<ContentValues> imageValuesArray = getImagesValues((String) pointOfInterestObject.get("id"),
            (ArrayList<HashMap<String, String>>) pointOfInterestObject.get("images"));
        imagesValuesArray.addAll(imageValuesArray);
        ArrayList<ContentValues> keywordPointValuesArray = getKeywordsValues((String) pointOfInterestObject.get("id"),
            (ArrayList<String>) pointOfInterestObject.get("keywords"));
        keywordsValuesArray.addAll(keywordPointValuesArray);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Points, images and keyword links are written in three separate transactions, and each one
    // commits on its own.
    database.beginTransaction();
    for (ContentValues pointOfInterest : pointsOfInterestValuesArray) {
      try {
        database.insert("pointOfInterest",
            "nullable", pointOfInterest);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
    database.beginTransaction();
    for (ContentValues pointOfInterestImage : imagesValuesArray) {
      try {
        // Image insert failures are swallowed without logging.
        database.insert("image",
            "nullable", pointOfInterestImage);
      } catch (Exception e) {

      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
    database.beginTransaction();
    for (ContentValues keywordPoint : keywordsValuesArray) {
      try {
        database.insert("keywordPoint",
            "nullable", keywordPoint);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Strips every character except digits, '.' and ',' and parses the rest with the locale's number
   * rules. With Locale.FRANCE the comma is the decimal mark, so "€ 1,5" gives 1.5. Parsing stops
   * at the first character the format cannot use. An empty remainder throws ParseException, and a
   * null price throws NullPointerException.
   */
  public static double parsePrice(String price, Locale locale)
      throws ParseException, NullPointerException {
    NumberFormat format = NumberFormat.getNumberInstance(locale);
    // Parsing as BigDecimal keeps the decimal digits exact until the final doubleValue.
    if (format instanceof DecimalFormat) {
      ((DecimalFormat) format).setParseBigDecimal(true);
    }

    return format.parse(price.replaceAll("[^\\d.,]", "")).doubleValue();
  }

  /**
   * Builds one keywordPoint row per keyword id. The try surrounds the whole loop, so a null list
   * returns an empty list and a failure keeps the rows built so far.
   */
  private ArrayList<ContentValues> getKeywordsValues(String pointOfInterestId,
                                                     ArrayList<String> keywordsArray) {
    ArrayList<ContentValues> contentValuesArray = new ArrayList<>();
    try {
      for (String keywordId : keywordsArray) {
        ContentValues values = new ContentValues();
        values.put("keywordId", keywordId);
        values.put("pointOfInterestId",
            pointOfInterestId);
        contentValuesArray.add(values);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return contentValuesArray;
  }

  /**
   * Builds the image rows for one point; is360 and allow_zoom map null or "0" to "false" and "1"
   * to "true". A null list throws out of this method, because the loop itself is outside the try.
   */
  private ArrayList<ContentValues> getImagesValues(String pointOfInterestId,
                                                   ArrayList<HashMap<String, String>> imagesArray) {
    ArrayList<ContentValues> contentValuesArray = new ArrayList<>();
    for (HashMap<String, String> imageObject : imagesArray) {
      try {
        String is360 = imageObject.get("is360");
        if ((is360 == null) || (is360.equals("0")))
          is360 = "false";
        else if (is360.equals("1"))
          is360 = "true";
        String allowZoom = imageObject.get("allow_zoom");
        if ((allowZoom == null) || (allowZoom.equals("0")))
          allowZoom = "false";
        else if (allowZoom.equals("1"))
          allowZoom = "true";
        ContentValues values = new ContentValues();
        values.put("id", imageObject.get("id"));
        values.put("pointOfInterestId",
            pointOfInterestId);
        values.put("name", imageObject.get("file"));
        values.put("description",
            imageObject.get("description"));
        values.put("orderNumber",
            imageObject.get("position"));
        values.put("is360", is360);
        values.put("allowZoom", allowZoom);
        contentValuesArray.add(values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return contentValuesArray;
  }

  /**
   * Each itinerary yields one route row, an ordered routePoint row per point id and an ordered
   * routeCoordinates row per path entry. These are written in three transactions.
   */
  private void insertRoutes(ArrayList<HashMap<String, Object>> routesArray) {
    ArrayList<ContentValues> routesValuesArray = new ArrayList<>();
    ArrayList<ContentValues> pointsValuesArray = new ArrayList<>();
    ArrayList<ContentValues> coordinatesValuesArray = new ArrayList<>();
    for (HashMap<String, Object> routeObject : routesArray) {
      try {
        ContentValues routeValues = new ContentValues();
        routeValues.put("id",
            (String) routeObject.get("id"));
        // A route's parent is its category_id.
        routeValues.put("parentId",
            (String) routeObject.get("category_id"));
        routeValues.put("name",
            (String) routeObject.get("name"));
        routeValues.put("position",
            (String) routeObject.get("position"));
        routesValuesArray.add(routeValues);
        // The order of points and path entries in the lists becomes their stored 1-based position.
        ArrayList<ContentValues> routePointValues = getPointsValues((String) routeObject.get("id"),
            (ArrayList<String>) routeObject.get("points"));
        pointsValuesArray.addAll(routePointValues);
        ArrayList<ContentValues> coordinatesValues = getCoordinatesValues((String) routeObject.get("id"),
            (ArrayList<String>) routeObject.get("path"));
        coordinatesValuesArray.addAll(coordinatesValues);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.beginTransaction();
    for (ContentValues route : routesValuesArray) {
      try {
        database.insert("route",
            "nullable", route);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
    database.beginTransaction();
    for (ContentValues point : pointsValuesArray) {
      try {
        database.insert("routePoint",
            "nullable", point);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
    database.beginTransaction();
    for (ContentValues point : coordinatesValuesArray) {
      try {
        database.insert("routeCoordinates",
            "nullable", point);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Positions are 1-based list indexes. For example, points ["7","3"] give point 7 at position 1
   * and point 3 at position 2.
   */
  private ArrayList<ContentValues> getPointsValues(String routeId,
                                                   ArrayList<String> pointsArray) {
    ArrayList<ContentValues> contentValuesArray = new ArrayList<>();
    for (int i = 0; i < pointsArray.size(); i++)
      try {
        ContentValues values = new ContentValues();
        values.put("routeId", routeId);
        values.put("pointOfInterestId",
            pointsArray.get(i));
        values.put("position", i + 1);
        contentValuesArray.add(values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return contentValuesArray;
  }

  private ArrayList<ContentValues> getCoordinatesValues(String routeId,
                                                        ArrayList<String> coordinatesArray) {
    ArrayList<ContentValues> contentValuesArray = new ArrayList<>();
    for (int i = 0; i < coordinatesArray.size(); i++)
      try {
        // Each path entry is "lat,lng" text; for example, "41.38,2.17" gives latitude "41.38" and
        // longitude "2.17". An entry without a comma throws and is skipped, while later entries
        // keep their own index as position.
        String coordinates[] = coordinatesArray.get(i).split(",");
        ContentValues values = new ContentValues();
        values.put("routeId", routeId);
        values.put("latitude", coordinates[0]);
        values.put("longitude", coordinates[1]);
        values.put("position", i + 1);
        contentValuesArray.add(values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return contentValuesArray;
  }

  /**
   * Changes the code and name of languages already stored. Ids that the lookup cannot find are
   * ignored, not inserted.
   */
  private void updateLanguages(ArrayList<HashMap<String, String>> languagesArray) {
    for (HashMap<String, String> languageObject : languagesArray) {
      try {
        String id = languageObject.get("id");
        String languageCode = CityContentManager.getLanguageCodeById(id, context);
        if (languageCode != null) {
          ContentValues values = new ContentValues();
          values.put("code",
              languageObject.get("shortName"));
          values.put("name", languageObject.get("name"));
          String selection = "id=?";
          String[] selectionArgs = {id};
          database.update("language", values,
              selection, selectionArgs);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Renames keywords already stored. Ids that the lookup cannot find are ignored, not inserted.
   */
  private void updateKeywords(ArrayList<HashMap<String, String>> keywordsArray) {
    for (HashMap<String, String> keywordObject : keywordsArray) {
      try {
        String id = keywordObject.get("id");
        String keyword = CityContentManager.getKeywordById(id, context);
        if (keyword != null) {
          ContentValues values = new ContentValues();
          values.put("name",
              keywordObject.get("keyword"));
          String selection = "id=?";
          String[] selectionArgs = {id};
          database.update("keyword",
              values, selection, selectionArgs);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Unlike languages and keywords, an unknown category id is inserted, because updateCategory
   * either updates or inserts.
   */
  private void updateCategories(ArrayList<HashMap<String, String>> categoryArray) {
    for (HashMap<String, String> categoryObject : categoryArray) {
      try {
        Category category = CityContentManager.getCategoryById(categoryObject.get("id"), context);
        if (category == null)
          updateCategory(categoryObject, false);
        else
          updateCategory(categoryObject, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Replaces each route wholesale: a stored route and its points and coordinates are removed, then
   * every listed route is inserted again. This also adds routes that were not stored before.
   */
  private void updateRoutes(ArrayList<HashMap<String, Object>> routesArray) {
    deleteRoutes(routesArray);
    insertRoutes(routesArray);
  }

  /**
   * Favorites are kept here, since the point is reinserted with the same id.
   */
  private void updatePointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterestArray) {
    deletePointsOfInterest(pointsOfInterestArray, false);
    // The delete also removes each point's keyword links, image rows and image files. The insert
    // recreates the link and image rows from the update's lists.
    insertPointsOfInterest(pointsOfInterestArray);
  }

  /**
   * Replaces a category's image and icon files when their names change, then writes the row by
   * update or insert. Each part has its own try, so a failure in one part does not stop the
   * others.
   */
  private void updateCategory(HashMap<String, String> categoryObject, boolean categoryAlreadyExists) {
    try {
      Category category = CityContentManager.getCategoryById(categoryObject.get("id"), context);
      // When imageFile is given for a category not yet stored, category is null and this throws
      // into the catch. The replacement therefore only acts on existing rows.
      if ((categoryObject.get("imageFile") != null) &&
          (!category.getImageName().equals(categoryObject.get("imageFile")))) {
        File filesDirectory = context.getFilesDir();
        File imageFile = new File(filesDirectory, category.getImageName());
        // The old file is deleted before the new one is fetched, so a failed fetch leaves the
        // category without an image file.
        imageFile.delete();
        ensureImageExistence(categoryObject.get("imageFile"), false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      Category category = CityContentManager.getCategoryById(categoryObject.get("id"), context);
      if ((categoryObject.get("iconFile") != null) &&
          (!category.getIconName().equals(categoryObject.get("iconFile")))) {
        File filesDirectory = context.getFilesDir();
        File imageFile = new File(filesDirectory, category.getIconName());
        imageFile.delete();
        ensureImageExistence(categoryObject.get("iconFile"), true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      String parentId = categoryObject.get("parent_id");
      if (parentId == null)
        parentId = "0";
      String imageName = categoryObject.get("imageFile");
      if (imageName == null)
        imageName = "";
      // ensureImageExistence returns at once when the file is already present, so repeating it
      // after the replacement above costs only a file check.
      if (imageName.length() > 0)
        ensureImageExistence(imageName, false);
      String iconName = categoryObject.get("iconFile");
      if (iconName == null)
        iconName = "";
      if (iconName.length() > 0)
        ensureImageExistence(iconName, true);
      String highlighted = "";
      int totalHighlights = 3;
      int i = 0;
      while (i < totalHighlights) {
        i++;
        try {
          String highlightedId = categoryObject.get("highlight_point_" + i);
          if ((highlightedId != null) && (!highlightedId.equals("null"))) {
            if (i > 1)
              highlighted += ",";
            highlighted += highlightedId;
          }
        } catch (Exception e) {
          e.printStackTrace();
          break;
        }
      }
      String showGallery = categoryObject.get("show_gallery");
      if (showGallery.equals("0"))
        showGallery = "false";
      else if (showGallery.equals("1"))
        showGallery = "true";
      String hideAll = categoryObject.get("hide_default_all");
      if (hideAll.equals("0"))
        hideAll = "false";
      else if (hideAll.equals("1"))
        hideAll = "true";
      String hideMap = categoryObject.get("hide_map");
      if (hideMap.equals("0"))
        hideMap = "false";
      else if (hideMap.equals("1"))
        hideMap = "true";
      String enabled = categoryObject.get("enabled");
      if (enabled.equals("0"))
        enabled = "false";
      else if (enabled.equals("1"))
        enabled = "true";
      ContentValues values = new ContentValues();
      values.put("id",
          categoryObject.get("id"));
      values.put("slug", categoryObject.get("slug"));
      values.put("parentId", parentId);
      values.put("name", categoryObject.get("name"));
      values.put("position", categoryObject.get("position"));
      values.put("pointsOrder",
          categoryObject.get("point_order"));
      values.put("imageName", imageName);
      values.put("iconName", iconName);
      values.put("highlighted", highlighted);
      values.put("showGallery", showGallery);
      values.put("hideAll", hideAll);
      values.put("hideMap", hideMap);
      values.put("enabled", enabled);
      // categoryAlreadyExists chooses an update by id or a plain insert.
      if (categoryAlreadyExists) {
        String selection = "id=?";
        String[] selectionArgs = {categoryObject.get("id")};
        database.update("category", values,
            selection, selectionArgs);
      } else {
        database.insert("category",
            "nullable", values);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes only the language ids that the lookup finds.
   */
  private void deleteLanguages(ArrayList<HashMap<String, String>> languagesArray) {
    for (HashMap<String, String> languageObject : languagesArray) {
      try {
        String id = languageObject.get("id");
        String languageCode = CityContentManager.getLanguageCodeById(id, context);
        if (languageCode != null) {
          String selection = "id=?";
          String[] selectionArgs = {id};
          database.delete("language",
              selection, selectionArgs);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void deleteKeywords(ArrayList<HashMap<String, String>> keywordsArray) {
    for (HashMap<String, String> keywordObject : keywordsArray) {
      try {
        String id = keywordObject.get("id");
        String keywordName = CityContentManager.getKeywordById(id, context);
        if (keywordName != null) {
          String selection = "id=?";
          String[] selectionArgs = {id};
          // Links in keywordPoint are removed before the keyword row itself.
          deleteKeywordPointsOfInterest(id);
          database.delete("keyword",
              selection, selectionArgs);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void deleteKeywordPointsOfInterest(String keywordId) {
    try {
      String selection = "keywordId=?";
      String[] selectionArgs = {keywordId};
      database
          .delete("keywordPoint", selection,
              selectionArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes a stored category's image and icon files, each in its own try, then deletes its row.
   * Unknown ids are skipped.
   */
  private void deleteCategories(ArrayList<HashMap<String, String>> categoriesArray) {
    for (HashMap<String, String> categoryObject : categoriesArray) {
      try {
        String id = categoryObject.get("id");
        Category category = CityContentManager.getCategoryById(id, context);
        if (category != null) {
          try {
            File filesDirectory = context.getFilesDir();
            File imageFile = new File(filesDirectory, category.getImageName());
            imageFile.delete();
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            File filesDirectory = context.getFilesDir();
            File imageFile = new File(filesDirectory, category.getIconName());
            imageFile.delete();
          } catch (Exception e) {
            e.printStackTrace();
          }
          String selection = "id=?";
          String[] selectionArgs = {id};
          database.delete("category",
              selection, selectionArgs);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For each route found by id, removes the route row, then its ordered points and coordinates.
   * Unknown ids are skipped.
   */
  private void deleteRoutes(ArrayList<HashMap<String, Object>> routesArray) {
    for (HashMap<String, Object> routeObject : routesArray) {
      try {
        Route route = CityContentManager.getRouteById((String) routeObject.get("id"), context);
        if (route != null) {
          deleteRoute(routeObject);
          deleteRoutePoints(routeObject);
          deleteRouteCoordinates(routeObject);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void deleteRoute(HashMap<String, Object> routeObject) {
    try {
      String selection = "id=?";
      String[] selectionArgs = {(String) routeObject.get("id")};
      database.delete("route", selection,
          selectionArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void deleteRoutePoints(HashMap<String, Object> routeObject) {
    try {
      String selection = "routeId=?";
      String[] selectionArgs = {(String) routeObject.get("id")};
      database.delete("routePoint",
          selection, selectionArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void deleteRouteCoordinates(HashMap<String, Object> routeObject) {
    try {
      String selection = "routeId=?";
      String[] selectionArgs = {(String) routeObject.get("id")};
      database.delete("routeCoordinates",
          selection, selectionArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The one-argument form also removes favorites, so points deleted by the server disappear from
   * favorites too.
   */
  private void deletePointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterestArray) {
    deletePointsOfInterest(pointsOfInterestArray, true);
  }

  /**
   * Deletes point rows by id and, optionally, their favorites, then their keyword links and
   * images. Points that the lookup cannot find are skipped.
   */
  private void deletePointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterestArray,
                                      boolean deleteFavorites) {
    for (HashMap<String, Object> pointOfInterestObject : pointsOfInterestArray) {
      try {
        String id = (String) pointOfInterestObject.get("id");
        PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(id, context);
        if (pointOfInterest != null) {
          String selection = "id=?";
          String[] selectionArgs = {id};
          database.delete("pointOfInterest",
              selection, selectionArgs);
          if (deleteFavorites) {
            // selectionArgs still holds the point id and is reused for the favorite delete.
            selection = "pointOfInterestId=?";
            database.delete("favorite",
                selection, selectionArgs);
          }
          deletePointOfInterestKeywords(id);
          deleteImages(id);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void deletePointOfInterestKeywords(String id) {
    try {
      String selection = "pointOfInterestId=?";
      String[] selectionArgs = {id};
      database
          .delete("keywordPoint", selection,
              selectionArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes each image file named for the point from app storage, then deletes the point's image
   * rows. The names are fetched before any row is deleted. A null name list throws to the caller
   * before any row is removed.
   */
  private void deleteImages(String id) {
    ArrayList<String> imagesNamesArray = CityContentManager.getImagesByPointOfInterestId(id, context);
    for (String imageName : imagesNamesArray) {
      try {
        File filesDirectory = context.getFilesDir();
        File imageFile = new File(filesDirectory, imageName);
        imageFile.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    String selection = "pointOfInterestId=?";
    String[] selectionArgs = {id};
    database.delete("image", selection,
        selectionArgs);
  }

  /**
   * Does nothing if a file with this name already exists in app storage. Otherwise it copies a
   * bundled resource named "image_" plus the base name, or downloads a size chosen by screen class
   * and density. The name must contain a '.', or the extension lookup throws. On any failure the
   * output file is removed, so a later call tries again.
   */
  private void ensureImageExistence(String imageName, boolean isIcon) {
    // getFileStreamPath points at the same private directory that openFileOutput writes to, so
    // this check sees the file written below.
    File file = context.getFileStreamPath(imageName);
    if (!file.exists())
      try {
        InputStream inputStream = null;
        // Opening the output creates or truncates the file before the source is known. The catch
        // deletes it again, so a failed copy does not leave a file that the exists check would
        // accept.
        OutputStream outputStream = context.openFileOutput(imageName, Context.MODE_PRIVATE);
        // For example, "logo.png" gives the resource name image_logo and the extension png.
        String[] imageNameWords = imageName.split("\\.");
        String localImageName = "image_" + imageNameWords[0];
        String extension = imageNameWords[1];
        // getIdentifier returns 0 when no resource matches the name, type and package, and that
        // selects the download branch.
        int resourceId = context.getResources().getIdentifier(localImageName,
            "build/intermediates/exploded-aar/com.android.support/appcompat-v7/22.0.0/res/drawable",
            context.getPackageName());
        if (resourceId == 0) {
          // Not bundled: download the size matching the screen size and density
          String imageSize = "";
          // Density buckets are: below 1.5, 1.5 up to 2.0, 2.0 up to 3.0, and 3.0 or more. For
          // example, density 2.0 on a normal screen gives 76x76 icons and 640x360 images.
          float screenDensityScaleFactor = context.getResources().getDisplayMetrics().density;
          // screen_size comes from resources, so it can differ by resource qualifier. Any value
          // other than normal uses the larger table below.
          String screenSize = context.getResources().getString(R.string.screen_size);
          if (screenSize.equals("normal")) {
            if (screenDensityScaleFactor < 1.5f) {
              if (isIcon)
                imageSize = "38x38";
              else
                imageSize = "320x180";
            } else if ((screenDensityScaleFactor >= 1.5f) && (screenDensityScaleFactor < 2.0f)) {
              if (isIcon)
                imageSize = "57x57";
              else
                imageSize = "480x270";
            } else if ((screenDensityScaleFactor >= 2.0f) && (screenDensityScaleFactor < 3.0f)) {
              if (isIcon)
                imageSize = "76x76";
              else
                imageSize = "640x360";
            } else {
              if (isIcon)
                imageSize = "114x114";
              else
                imageSize = "960x540";
            }
          } else {
            // Screens that are not normal use the larger sizes; for example, density 1.0 gives
            // 63x63 icons and 640x360 images.
            if (screenDensityScaleFactor < 1.5f) {
              if (isIcon)
                imageSize = "63x63";
              else
                imageSize = "640x360";
            } else if ((screenDensityScaleFactor >= 1.5f) && (screenDensityScaleFactor < 2.0f)) {
              if (isIcon)
                imageSize = "95x95";
              else
                imageSize = "960x540";
            } else if ((screenDensityScaleFactor >= 2.0f) && (screenDensityScaleFactor < 3.0f)) {
              if (isIcon)
                imageSize = "126x126";
              else
                imageSize = "1280x720";
            } else {
              if (isIcon)
                imageSize = "189x189";
              else
                imageSize = "1920x1080";
            }
          }
          // The chosen size and the file name form the download URL.
          String urlString = URLManager.getInstance().getImage2(imageSize, imageName);
          URL url = new URL(urlString);
          URLConnection urlConnection = url.openConnection();
          // Connecting must finish within 12000 ms, which is 12 seconds. Otherwise it throws, and
          // the catch removes the file.
          urlConnection.setConnectTimeout(12000);
          urlConnection.connect();
          inputStream = new BufferedInputStream(urlConnection.getInputStream());
          byte bytes[] = new byte[1024];
          int count;
          // Copies the response into the file in 1024-byte chunks.
          while ((count = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, count);
          }
        } else {
          Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
          // The extension check ignores case, so both PNG and png are written as PNG. Any other
          // extension is re-encoded as JPEG at quality 100.
          if (extension.toLowerCase().equals("png"))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
          else
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        outputStream.flush();
        outputStream.close();
        if (inputStream != null)
          inputStream.close();
      } catch (Exception e) {
        e.printStackTrace();
        context.deleteFile(imageName);
      }
  }
}
