/*
 * Exposes the app's custom permission name as a string constant.
 */
package jp.ralrenex.game.metalheroes;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.ralrenex.game.metalheroes.permission.C2D_MESSAGE";
	}
}
