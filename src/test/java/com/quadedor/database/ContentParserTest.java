/*
 * Parses content JSON through ContentParser under Robolectric and reads the result back through
 * CityContentManager's static queries and the app's preferences. The first test parses the whole
 * data file with the flag true. The second parses that file the same way, then applies a document
 * of added, updated and deleted lists with the flag false. StandInServer must be running before
 * any parse, because category images and icons are downloaded while parsing.
 */
package com.quadedor.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentParserTest {

    /**
     * Five empty lists, for a section that a difference document must carry but that changes
     * nothing.
     */
    private static final String EMPTY_LISTS =
            "{\"languages\":[],\"keywords\":[],\"categories\":[],\"itineraries\":[],\"points\":[]}";

    @BeforeClass
    public static void startServer() throws Exception {
        // category images and icons are fetched while parsing
        StandInServer.start();
    }

    /**
     * Reads the data file as UTF-8 and parses it into the Robolectric application. It returns that
     * context so callers query the same database and preferences the parser wrote.
     */
    private static Context parseDataFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = new String(Files.readAllBytes(new File(StandInServer.DATA, "content.json").toPath()), "UTF-8");
        new ContentParser(context, true).parseContent(json);
        return context;
    }

    private static List<String> names(ArrayList<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names;
    }

    @Test
    public void theDataFileFillsTheDatabase() throws Exception {
        Context context = parseDataFile();
        SharedPreferences preferences = context.getSharedPreferences("TapCitiesPreferences", Context.MODE_PRIVATE);

        // the device language (en) is chosen among the content's languages, and names follow it
        assertEquals(Arrays.asList("es", "en"), CityContentManager.getLanguageCodes(context));
        // The selection is stored as a language id string, not as the code checked above. The
        // empty default makes a missing preference fail this check.
        assertEquals("2", preferences.getString("selectedLanguageId", ""));
        // containsAll rather than equality: other top-level categories (parent "0") may exist, and
        // their order is not checked.
        assertTrue(names(CityContentManager.getCategoriesByParentId("0", context))
                .containsAll(Arrays.asList("Beaches", "Culture", "Food and drink", "What's on")));
        assertEquals(2, CityContentManager.getCategoriesByParentId("1", context).size());

        PointOfInterest restaurant = CityContentManager.getPointOfInterestById("301", context);
        assertEquals("Ca'n Joan restaurant", restaurant.getName());
        assertEquals("10% off", restaurant.getPromoTitle());
        assertEquals(2, CityContentManager.getPointsOfInterestNumberWithPromo(context));
        // Route ids come back in the route's order, not sorted, so 202 comes before 201.
        assertEquals(Arrays.asList("202", "201"), CityContentManager.getRoutePointsOfInterestIds("501", context));
        assertEquals(Arrays.asList("beach.jpg", "beach360.jpg"), CityContentManager.getImagesByPointOfInterestId("101", context));

        // settings, the server version, and the category art downloaded into the private files
        assertEquals(39.5696f, preferences.getFloat("startingPointLatitude", 0), 0.0001f);
        // The full data file sets version 3, and the difference test then expects it to become 4.
        assertEquals(3, preferences.getInt("serverContentVersion", 0));
        // The files are in the app's private files directory. A length above zero shows the
        // download wrote data, not just an empty file.
        assertTrue(context.getFileStreamPath("beaches.jpg").length() > 0);
        assertTrue(context.getFileStreamPath("food_icon.png").length() > 0);
    }

    @Test
    public void aDifferenceUpdatesAndDeletes() throws Exception {
        Context context = parseDataFile();
        // The favourite is marked before the difference is applied, so the test can check that it
        // survives the point being replaced.
        CityContentManager.insertFavorite("201", context);

        // The point as the difference sends it: every scalar is a string, the name is a JSON
        // object encoded inside a string, and timetables map a key to a list of two-number lists.
        String point = "{\"id\":\"201\",\"slug\":\"es-baluard\",\"category_id\":\"21\",\"name\":\"{\\\"1\\\":\\\"Es Baluard\\\",\\\"2\\\":\\\"Es Baluard\\\"}\","
                + "\"order_position\":\"1\",\"timetables\":{\"62\":[[600,1200]]},\"latitude\":\"39.5697\",\"longitude\":\"2.6419\","
                + "\"enabled\":\"1\",\"images\":[],\"keywords\":[]}";
        // lastVersion is a string in the JSON but is stored as the int preference checked at the
        // end. Deleted entries need only an id.
        new ContentParser(context, false).parseContent("{\"lastVersion\":\"4\",\"settings\":[],"
                + "\"added\":" + EMPTY_LISTS + ","
                + "\"updated\":{\"languages\":[],\"keywords\":[],\"categories\":[],\"itineraries\":[],\"points\":[" + point + "]},"
                + "\"deleted\":{\"languages\":[],\"keywords\":[],\"categories\":[{\"id\":\"12\"}],\"itineraries\":[],\"points\":[{\"id\":\"102\"}]}}");

        // an updated point is replaced whole, and keeps its favourite mark
        assertEquals("Es Baluard", CityContentManager.getPointOfInterestById("201", context).getName());
        assertEquals(Arrays.asList("201"), CityContentManager.getFavoritesPointsOfInterestIds(context));
        assertNull(CityContentManager.getCategoryById("12", context));
        assertNull(CityContentManager.getPointOfInterestById("102", context));
        assertEquals(4, context.getSharedPreferences("TapCitiesPreferences", Context.MODE_PRIVATE)
                .getInt("serverContentVersion", 0));
    }
}
