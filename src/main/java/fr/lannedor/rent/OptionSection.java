/*
 * Builds the vehicle checklist as titled groups of CheckOption entries (roof, equipment, options)
 * from string resources, then marks entries taken from a contract's lists. Callers take a fresh
 * array from loadDefaultSections, which unchecks everything, then apply the required and optional
 * lists. Both of those match entries by description text and set them checked, plus a returned
 * flag. When a description appears in both lists, the list applied last decides its returned flag.
 */
package fr.lannedor.rent;

import android.content.res.Resources;

import fr.lannedor.rent.model.CheckOption;

import java.util.ArrayList;

public class OptionSection {
	public String title;
	public CheckOption[] options;
	
	public OptionSection(String title,CheckOption[] options) {
		this.title = title;
		this.options = options;
		
	}
	
	/**
	 * A new array of new objects is built on each call, so changing one result's checked state
	 * does not affect another's.
	 */
	public static OptionSection[] createSections(Resources res) {

		OptionSection defaultSections[] = new OptionSection[]{

			new OptionSection(
					res.getString(R.string.roof),
					new CheckOption[]{
							new CheckOption(res.getString(R.string.roof_ok), true, 3)
					}
					
					),	
					
			new OptionSection(
					res.getString(R.string.equipment),
					new CheckOption[]{
							new CheckOption(res.getString(R.string.keys_and_papers), true, 3),
							new CheckOption(res.getString(R.string.spare_tire), true, 3),
							new CheckOption(res.getString(R.string.security_kit), true, 3)
					}
					
					),
	
		   new OptionSection(

				res.getString(R.string.options),
				new CheckOption[]{
						new CheckOption(res.getString(R.string.gps), false, 3),
						new CheckOption(res.getString(R.string.gps_memory), false, 1),
						new CheckOption(res.getString(R.string.baby_seat), false, 1),
						new CheckOption(res.getString(R.string.booster_seat), false, 1),
						new CheckOption(res.getString(R.string.roof_rack), false, 1),
						new CheckOption(res.getString(R.string.snow_chains), false, 1),
						new CheckOption(res.getString(R.string.rear_deck), false, 1),
						new CheckOption(res.getString(R.string.dolly), false, 2),
						new CheckOption(res.getString(R.string.strap), false, 2),
						new CheckOption(res.getString(R.string.blankets), false, 2),
						new CheckOption(res.getString(R.string.tablet), false, 3)
						
					}
				)
	    };
		
		return defaultSections;
	}

	/**
	 * Every option is reset to unchecked, whatever the constructor arguments were.
	 */
	public static OptionSection[] loadDefaultSections(Resources res) {
		OptionSection defaultSections[] = createSections(res);
		for(OptionSection section : defaultSections){
			for(CheckOption option : section.options){
				option.setChecked(false);
			}
		}
		return defaultSections;
		
	}
	
	/**
	 * Each required option is matched by equal description; the break only leaves the inner loop,
	 * so a matching entry in another section is marked too. Descriptions with no match are
	 * ignored, and a null list changes nothing.
	 */
	public static void applyRequiredOptions(OptionSection[] defaultSections,ArrayList<CheckOption> requiredOptions) {
		if(requiredOptions != null){
			for(CheckOption option : requiredOptions){  //parcour les options
				String descr = option.getDescr();
				for(int i = 0;i < defaultSections.length;i++){   // parcour les categories d'options
					for(int c = 0; c < defaultSections[i].options.length;c++){ //parcour les differentes options de chaque categories
						if (defaultSections[i].options[c].getDescr().equals(descr)){
							defaultSections[i].options[c].setChecked(true);
							defaultSections[i].options[c].setReturned(true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Works like applyRequiredOptions, but clears the returned flag on each matched entry instead
	 * of setting it.
	 */
	public static void applyOptionalOptions(OptionSection[] defaultSections,ArrayList<CheckOption> optionalOptions) {
		if(optionalOptions != null){
			for(CheckOption option : optionalOptions){
				String descr = option.getDescr();
				for(int i = 0;i < defaultSections.length;i++){
					for(int c = 0; c < defaultSections[i].options.length;c++){
						if (defaultSections[i].options[c].getDescr().equals(descr)){
							defaultSections[i].options[c].setChecked(true);
							defaultSections[i].options[c].setReturned(false);
							break;
						}
					}
				}
			}
		}
	}
}
