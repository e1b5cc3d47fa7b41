/*
 * An empty utility class with no members.
 */
package ru.sylalio.library.utils;

public class BannerUtils {
}
