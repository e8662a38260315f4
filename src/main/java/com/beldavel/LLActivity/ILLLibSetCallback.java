package com.beldavel.LLActivity;

/**
 * Implemented by the game and handed in to receive the library's events.
 */
public interface ILLLibSetCallback
{
    void OnCallback();

    void OnCallback(boolean value);
}
