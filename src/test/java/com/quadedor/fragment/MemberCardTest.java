/*
 * Exercises the member card of a freshly installed app against the members that StandInServer
 * serves. It covers login by DNI then PIN, the refusals, the profile's fields, switching between
 * the DNI's two profiles, and the correction, e-mail and photo requests. Every type or click is
 * followed by a fixed idle. Results are then awaited with StartApp.waitUntil on the content area's
 * texts or on the latest toast. What the app sent is read back from the server's /app/profile/
 * addresses, so the checks cover the request bodies and not only the app's reaction.
 */
package com.quadedor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member card, from home's "Member card" row of the app as {@link StartApp} starts
 * it, against the app backend stand-in's members (data/members.json): the member with DNI 43125678B
 * and PIN 2468 has two profiles, Marta (00123) and Pau (00124).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberCardTest {

    // These prompts show which login step is on screen: the DNI step first, and the PIN step only
    // after the server accepts the DNI.
    private static final String DNI_TEXT = "Enter the ID number (DNI) of the federation member.";
    private static final String PIN_TEXT = "Enter the four-digit PIN that the federation gave you.";

    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void openMemberCard() throws Exception {
        activity = StartApp.launchNewInstall();
        StartApp.openHomeRow(activity, "MEMBER CARD");
    }

    private List<String> screen() {
        return StartApp.visibleTexts(StartApp.content(activity));
    }

    /** Waits a bounded time for the content area to show all the texts; false if it doesn't. */
    private boolean shows(String... texts) throws InterruptedException {
        // Returns false instead of failing, so callers wrap it in assertTrue with the screen's
        // texts as the message.
        return StartApp.waitUntil(() -> screen().containsAll(Arrays.asList(texts)));
    }

    /** Waits a bounded time for a toast with that text; the latest toast's text. */
    private static String toast(String text) throws InterruptedException {
        // The wait's result is ignored. The caller compares the returned latest toast, so a
        // timeout fails showing the toast actually shown, or null if there was none.
        StartApp.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    // Sets the text directly, with no key events, then idles one second so anything the change
    // starts can finish.
    private void type(int field, String text) throws InterruptedException {
        ((EditText) activity.findViewById(field)).setText(text);
        StartApp.idle(1000);
    }

    private void click(int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        StartApp.idle(1000);
    }

    // The shared path into a logged-in profile. A known DNI brings the PIN step, and the right PIN
    // shows the first profile's name.
    private void logIn() throws InterruptedException {
        type(R.id.editTextProfileLoginDni, "43125678B");
        click(R.id.buttonProfileLogin);
        assertTrue(screen().toString(), shows(PIN_TEXT));
        // No button is clicked after the PIN, so setting the text alone has to start the check.
        type(R.id.editTextProfileLoginPin, "2468");
        assertTrue(screen().toString(), shows("Marta Ferrer Pons"));
    }

    /** What the stand-in received at one of the member card's addresses. */
    private static String received(String service) throws IOException {
        // The \A delimiter makes next() return the whole response body as one token.
        return new Scanner(new URL(StandInServer.baseUrl() + "/app/profile/" + service).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
    }

    private static AlertDialog dialog() {
        // The most recently created alert dialog, whichever action opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void logInWithDniThenPin() throws Exception {
        assertTrue(screen().toString(), shows(DNI_TEXT));
        logIn();
        assertEquals("Profile", StartApp.title(activity));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        type(R.id.editTextProfileLoginDni, "43125678B");
        click(R.id.buttonProfileLogin);
        assertTrue(screen().toString(), shows(PIN_TEXT));
        type(R.id.editTextProfileLoginPin, "1111");

        // A wrong PIN keeps the PIN step on screen rather than going back to the DNI step.
        assertEquals("The PIN is not correct.", toast("The PIN is not correct."));
        assertTrue(screen().toString(), shows(PIN_TEXT));
    }

    @Test
    public void unknownOrEmptyDniIsRefused() throws Exception {
        type(R.id.editTextProfileLoginDni, "00000000T");
        click(R.id.buttonProfileLogin);
        assertEquals("This ID number is not registered with the federation.",
                toast("This ID number is not registered with the federation."));

        // The second attempt runs on the same screen; an empty DNI gets its own message, and the
        // DNI step stays.
        type(R.id.editTextProfileLoginDni, "");
        click(R.id.buttonProfileLogin);
        assertEquals("Enter your ID number.", toast("Enter your ID number."));
        assertTrue(screen().toString(), shows(DNI_TEXT));
    }

    @Test
    public void profileShowsTheMembersFieldsFromTheSession() throws Exception {
        logIn();
        // Going back home and reopening the row shows that the profile comes from the stored
        // session, with no new login.
        activity.onBackPressed();
        assertTrue(screen().toString(), shows("MEMBER CARD"));
        StartApp.openHomeRow(activity, "MEMBER CARD");

        // The member number shows without the leading zeros of its id 00123. Dates read
        // day-month-year, and each multi-valued field is one text with its values joined by
        // newlines.
        assertTrue(screen().toString(), shows("Marta Ferrer Pons", "123", "43125678B", "Club Nàutic S'Arenal",
                "15-03-2015", "Tramuntana", "marta.ferrer@mail.example", "600111222", "05-03-1980", "07600",
                "Sports licence 2026\nCoastal skipper", "Cruising\nWindsurf"));
    }

    @Test
    public void switchesBetweenTheTwoProfilesOfTheDni() throws Exception {
        logIn();
        click(R.id.imageButtonTopIcon);
        // Position 1 is the second profile in the chooser. performItemClick takes the row view,
        // its position and its id.
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        StartApp.idle(500);

        assertTrue(screen().toString(), shows("Pau Ferrer Pons", "124", "Optimist 88"));
        // this profile has no velapass: its card opens empty
        click(R.id.buttonVelapass);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void correctionIsSent() throws Exception {
        logIn();
        click(R.id.buttonProfileEdit);
        // The edit form is the latest alert dialog. Only the phone field changes before
        // confirming, so the other fields are sent as loaded.
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.editTextProfileEditablePhone)).setText("611222333");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1000);

        assertEquals("Your information has been sent.", toast("Your information has been sent."));
        String received = received("correction");
        // The server returns the request as JSON text. The id keeps its leading zeros, and the
        // modalities list goes out as a JSON array encoded inside a string.
        assertTrue(received, received.contains("\"idFederado\":\"00123\"") && received.contains("\"telefonoMovil\":\"611222333\"")
                && received.contains("\"modalidades\":\"[\\\"Cruising\\\",\\\"Windsurf\\\"]\""));
    }

    @Test
    public void licenceIsSentByEmail() throws Exception {
        logIn();
        click(R.id.buttonProfileSendLicense);
        AlertDialog send = dialog();
        ((EditText) send.findViewById(R.id.editTextProfileSendEmail)).setText("club@mail.example");
        ((EditText) send.findViewById(R.id.editTextProfileSendNotes)).setText("For the regatta");
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1000);

        // The confirmation names the address typed into the dialog and must match exactly.
        assertEquals("El email ha sido enviado correctamente a: club@mail.example",
                toast("El email ha sido enviado correctamente a: club@mail.example"));
        String received = received("info");
        assertTrue(received, received.contains("\"email\":\"club@mail.example\"") && received.contains("For the regatta"));
    }

    @Test
    public void photoIsUploaded() throws Exception {
        logIn();
        // The public pictures directory is created before the tap, so it exists in Robolectric's
        // file system when the photo flow runs.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        click(R.id.imageViewProfilePhoto);

        // The tap starts the camera for a result. The test answers that request itself with a 400
        // x 300 bitmap in the data extra.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, result);
        StartApp.idle(1000);

        assertEquals("Profile photo updated.", toast("Profile photo updated."));
        try (InputStream photo = new URL(StandInServer.baseUrl() + "/app/profile/images/00123").openStream()) {
            java.awt.image.BufferedImage image = ImageIO.read(photo);
            // The image stored on the server is 225 x 300: the height stays 300 and the width
            // drops from 400 to 225 (300 x 3 / 4), a 3:4 portrait.
            assertEquals(225, image.getWidth());
            assertEquals(300, image.getHeight());
        }
    }
}
