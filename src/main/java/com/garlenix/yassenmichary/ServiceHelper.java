package com.garlenix.yassenmichary;

/**
 * Type of Audio143688's pending service helper field, which is only ever cleared; it has no
 * members.
 */
public final class ServiceHelper {
}
