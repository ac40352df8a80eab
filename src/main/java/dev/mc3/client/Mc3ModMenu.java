package dev.mc3.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu's entry for MC³: its config screen is {@link Mc3SettingsScreen}, opened over Mod Menu's screen. */
public class Mc3ModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return Mc3SettingsScreen::new;
	}
}
