/*
 * Holds one status entry whose getters never return null. Each getter replaces a missing value
 * with an empty string on its first call and keeps that string in the field.
 */
package ru.sylalio.library.model.native_classes;

/**
 * One entry of the "status" array the server sends back for the cart's promo codes.
 */
public class Status
{
    private String status;
    private String program;
    private String message;

    public Status()
    {}

    public String getStatus()
    {
        // The empty string is written back, so later calls return the same object and any code
        // that reads the field directly sees it too.
        if (status == null) status = "";
        return status;
    }

    public String getProgram()
    {
        if (program == null) program = "";
        return program;
    }

    public String getMessage()
    {
        if (message == null) message = "";
        return message;
    }
}
