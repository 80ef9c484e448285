package com.ixrezo.RestaurantesBolivia.collections;

import java.util.ArrayList;

/**
 * Superclase abstracta para las colecciones de modelos
 *
 * @param <Model> Tipo de modelo que contiene la colección
 */
public abstract class ModelCollection<Model> {

	/**
	 * Subclasses return null when the last fetch got no response, and an empty list when nothing
	 * came back.
	 */
	public abstract ArrayList<Model> getList ();

	public abstract int getEmptyListMessageID ();

	public abstract void refreshInfo ();
	
}
