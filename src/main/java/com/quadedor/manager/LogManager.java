package com.quadedor.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Manejador de logs de la aplicación (en Español).
 *
 * Método {@code <b>d</b>} utilizado para depuración, {@code <b>v</b>} para información detallada,
 * {@code <b>i</b>} para información importante, {@code <b>w</b>} para advertencias,
 * {@code <b>e</b>} para errores.
 *
 * Reemplaza la clase {@link android.util.Log} con variantes para tags: {@link TAG}
 *
 */
public final class LogManager
{

    /**
     * Prefix of every log tag built by getTag.
     */
    public static String ROOT = "QUADEDOR";

    public static Map<String, Long> times;

    public enum TAG
    {
        GENERIC,
        FILE,
        NETWORK,
        ADS,
        BILLING,
        MERAKI,
        PUSH,
        ANIMATION,
        NULLPOINTER,
        YOUTUBE,
        CLASSCAST,
        FRAGMENT,
        PROFILE,
        MY_MOCA,
        TIME,
        BEACON,
        DATABASE
    }

    public static String NULL_MESSAGE = "El mensaje del Log es null, ten cuidado";

    public static void d(TAG tag, String msg)
    {
    }

    public static void v(TAG tag, String msg)
    {
    }

    public static void i(TAG tag, String msg)
    {
    }

    public static void w(TAG tag, String msg)
    {
    }

    public static void e(TAG tag, String msg)
    {
    }

    /**
     * Crea un timer manualmente para medir el t el tiempo entre una inicio y un cierre
     */
    public static void startTimer(String title)
    {
        // The map is created on first use and shared by all timers. Starting a timer again with
        // the same title replaces its start time.
        if (times == null)
        {
            times = new HashMap<>();
        }
        times.put(title, System.currentTimeMillis());
    }

    public static void stopTimer(String title)
    {
        Long tEnd = System.currentTimeMillis();
        Long tStart = times.get(title);
        long tDelta = tEnd - tStart;
        // Milliseconds become fractional seconds, e.g. a delta of 1530 ms is logged as "title:
        // 1.53s".
        double elapsedSeconds = tDelta / 1000.0;
        d(TAG.TIME, title + ": " + elapsedSeconds + "s");
    }

    private static String getTag(TAG tag)
    {
        // E.g. TAG.NETWORK gives "QUADEDOR/NETWORK".
        return ROOT + "/" + tag.name();
    }
}
