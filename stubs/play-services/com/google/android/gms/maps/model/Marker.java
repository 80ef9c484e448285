// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps (a map renderer).
package com.google.android.gms.maps.model;

/**
 * A marker the map holds, made from its {@link MarkerOptions}. The map that adds it supplies what
 * removing it and showing its info window do.
 */
public abstract class Marker {

	private final MarkerOptions options;
	private boolean visible = true;

	/**
	 * Abstract, with protected hooks so that the map can subclass it; the real Marker is a final
	 * class made only by GoogleMap.addMarker.
	 */
	protected Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Shows or hides the marker; a hidden marker keeps no info window.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			closeInfoWindow();
		}
	}

	/**
	 * Takes the marker off its map.
	 */
	public void remove() {
		detach();
	}

	/**
	 * Opens the marker's info window on its map, if the marker is still there and visible.
	 */
	public void showInfoWindow() {
		if (visible) {
			openInfoWindow();
		}
	}

	/** Takes the marker off the map that holds it. */
	protected abstract void detach();

	/** Draws the marker's info window on its map. */
	protected abstract void openInfoWindow();

	/** Closes the marker's info window, if it is open. */
	protected abstract void closeInfoWindow();

	@Override
	public String toString() {
		return "Marker{position=" + options.position + ", title=" + options.title + ", icon=" + options.icon + "}";
	}
}
