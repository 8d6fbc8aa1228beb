/*
 * An empty final class that implements Marker and declares no members.
 */
package app.state;

import kairo.android.core.Marker;

public final class Shape implements Marker {
}
