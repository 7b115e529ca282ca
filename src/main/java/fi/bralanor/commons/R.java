package fi.bralanor.commons;

public final class R
{
}
