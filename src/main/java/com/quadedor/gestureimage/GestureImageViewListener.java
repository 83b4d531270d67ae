package com.quadedor.gestureimage;

/**
 * Callbacks for touch, scale and position changes of the gesture image view.
 */
public interface GestureImageViewListener {
    void onTouch(float x, float y); // Gestiona un evento ontouch

    void onScale(float factor); // Definimos el factor de escalado que se ha producido

    void onPosition(float x, float y); // Definimos la nueva posicion
}
