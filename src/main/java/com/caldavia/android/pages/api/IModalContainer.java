/*
 * Empty interface with no members; it serves only as a type.
 */
package com.caldavia.android.pages.api;

public interface IModalContainer {
}
