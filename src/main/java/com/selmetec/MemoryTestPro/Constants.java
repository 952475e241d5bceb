/*
 * Static resource-id tables and the country list, which the rest of the game reads by index. Each
 * layout table has five entries, one per layout index 0..4, so one layout index picks the XML
 * layout, picture, name, credit, start animation, cell images and sounds from the same position of
 * every table. The set tables come in two forms: the plain ones with 16 families, and the
 * *_with_contacts ones with 17, which are the plain ones with the contacts family inserted at
 * index 7. Only the plain set fields can be reassigned, so a switch replaces three array
 * references and edits no array.
 */
package com.selmetec.MemoryTestPro;

/**
 * The game's tables. Layout tables are indexed by layout: 0 square grid, 1 staggered squares,
 * 2 circle grid, 3 staggered circles, 4 triangles. Set tables follow the image families of
 * GameController.loadLevels; the *_with_contacts tables hold the contacts set at index 7.
 */
public class Constants {

	/**
	 * Layout inflated for each layout index. A new layout needs an entry at the same position in
	 * each five-entry table below, or the lookups for it run past the end of those tables.
	 */
	public static final int[] supported_layouts = { R.layout.layout_cards_grid, R.layout.layout_staggered_cards_grid,
		R.layout.layout_circle_grid, R.layout.layout_staggered_circle_grid, R.layout.layout_triangles };

	/**
	 * Drawable for each layout index, in the same order as supported_layouts.
	 */
	public static final int[] layouts = { R.drawable.layout_squaregrid, R.drawable.layout_squarestaggered,
		R.drawable.layout_circlegrid, R.drawable.layout_circlestaggered, R.drawable.layout_triangles };

	/**
	 * String id of each layout's name; for example, index 4 gives R.string.triangles.
	 */
	public static final int[] layouts_names = { R.string.squares_grid, R.string.squares_staggered,
		R.string.circles_grid, R.string.circles_staggered, R.string.triangles };

	/**
	 * Credit value per layout, read at the same index: 1 for the square grid, 4 for the triangles.
	 */
	public static final int[] layouts_credit = { 1, 2, 2, 3, 4 };

	/**
	 * Start animation of the cells; with triangles_start_anim GameController gives the even cells
	 * trianlges_start_anim_opposite itself.
	 */
	public static final int[] layouts_anim = { R.anim.card_start_anim, R.anim.card_start_anim,
		R.anim.coin_start_anim, R.anim.coin_start_anim, R.anim.triangles_start_anim };

	/**
	 * Back and front image of a cell; the last layout (triangles) has a second pair for the odd
	 * cells.
	 */
	public static final int[][] layout_drawables = {
		{ R.drawable.item_card_back, R.drawable.item_card_front },
		{ R.drawable.item_card_back, R.drawable.item_card_front },
		{ R.drawable.item_coin_back, R.drawable.item_coin_front },
		{ R.drawable.item_coin_back, R.drawable.item_coin_front },
		{ R.drawable.item_triangle_back1, R.drawable.item_triangle_front1,
			R.drawable.item_triangle_back2, R.drawable.item_triangle_front2 } };

	// sounds, all from MemoryTestProApp.SFX so the engine has them loaded
	public static final int[][] flipSound = {
		{ R.raw.cardswipe, R.raw.cardswipe2, R.raw.cardswipe4 },
		{ R.raw.cardswipe, R.raw.cardswipe2, R.raw.cardswipe4 },
		{ R.raw.singlecoin2, R.raw.singlecoin3, R.raw.singlecoin4 },
		{ R.raw.singlecoin2, R.raw.singlecoin3, R.raw.singlecoin4 },
		{ R.raw.swoosh3, R.raw.cardtap2 } };

	/**
	 * Sound for a matched pair, one per layout: cards and triangles share ascendingchimes2, and
	 * both coin layouts use coinpayout.
	 */
	public static final int[] matchSound = { R.raw.ascendingchimes2, R.raw.ascendingchimes2,
		R.raw.coinpayout, R.raw.coinpayout, R.raw.ascendingchimes2 };

	/**
	 * Sound for a missed pair, one per layout: layout 0 gives cardshuffle2 and the triangles give
	 * clearingthroat.
	 */
	public static final int[] mismatchSound = { R.raw.cardshuffle2, R.raw.cardshuffle2,
		R.raw.coinshake5, R.raw.coinshake5, R.raw.clearingthroat };

	/**
	 * All five slots hold applause2, so every layout index gives the same win sound.
	 */
	public static final int[] winSound = { R.raw.applause2, R.raw.applause2,
		R.raw.applause2, R.raw.applause2, R.raw.applause2 };

	// Set icons. Families without their own sets_ icon (birds, circles, plants) show their first
	// image instead.
	public static final int[] sets_with_contacts = { R.drawable.sets_fruits, R.drawable.sets_letters,
		R.drawable.sets_numbers, R.drawable.sets_flags, R.drawable.sets_flowers, R.drawable.sets_tetris,
		R.drawable.sets_toys, R.drawable.sets_contacts, R.drawable.sets_cards, R.drawable.sets_zodiacsymbols,
		R.drawable.sets_zodiacicons, R.drawable.sets_chinese2, R.drawable.sets_snowflakes, R.drawable.sets_knots,
		R.drawable.birds_1, R.drawable.circles_1, R.drawable.plants_1 };

	/**
	 * Names for the 17 icons of sets_with_contacts, at the same positions; index 7 is
	 * R.string.contacts, and index 16 pairs R.string.leaves with the plants_1 icon.
	 */
	public static final int[] sets_names_with_contacts = { R.string.fruits, R.string.letters,
		R.string.numbers, R.string.flags, R.string.flowers, R.string.tetris,
		R.string.toys, R.string.contacts, R.string.cards, R.string.zodiacsymbols,
		R.string.zodiacicons, R.string.chinese2, R.string.snowflakes, R.string.knots,
		R.string.birds, R.string.circles, R.string.leaves };

	/**
	 * Credit per set, with 17 entries matching sets_with_contacts; the contacts set at index 7 has
	 * credit 5. Dropping index 7 gives sets_credit exactly: cards moves from index 8 (credit 3) to
	 * index 7 (credit 3).
	 */
	public static final int[] sets_credit_with_contacts = { 1, 1, 1, 3, 2, 2, 2, 5, 3, 4, 4, 5, 4, 5, 3, 5, 3 };

	// The tables in use; ContactExtractor switches them to the *_with_contacts ones.
	public static volatile int[] sets = { R.drawable.sets_fruits, R.drawable.sets_letters,
		R.drawable.sets_numbers, R.drawable.sets_flags, R.drawable.sets_flowers, R.drawable.sets_tetris,
		R.drawable.sets_toys, R.drawable.sets_cards, R.drawable.sets_zodiacsymbols,
		R.drawable.sets_zodiacicons, R.drawable.sets_chinese2, R.drawable.sets_snowflakes, R.drawable.sets_knots,
		R.drawable.birds_1, R.drawable.circles_1, R.drawable.plants_1 };

	/**
	 * Set names in use, 16 entries aligned with sets. The field is volatile because the contact
	 * loader replaces the reference from its own thread, and readers must see the new array once
	 * it is written. From index 7 upward, an index names a different family before and after the
	 * switch: 7 is cards here and contacts in the contacts table.
	 */
	public static volatile int[] sets_names = { R.string.fruits, R.string.letters,
		R.string.numbers, R.string.flags, R.string.flowers, R.string.tetris,
		R.string.toys, R.string.cards, R.string.zodiacsymbols,
		R.string.zodiacicons, R.string.chinese2, R.string.snowflakes, R.string.knots,
		R.string.birds, R.string.circles, R.string.leaves };

	/**
	 * Credit for each set in use, in the same order as sets; for example, index 3 (flags) has
	 * credit 3.
	 */
	public static volatile int[] sets_credit = { 1, 1, 1, 3, 2, 2, 2, 3, 4, 4, 5, 4, 5, 3, 5, 3 };

	// Wallpapers: the options list and the stored index take the bitmaps first, then the drawables.
	// Four bitmaps, as MemoryTestPro.setWallpaper's comment counts them.
	public static final int[] bitmap_wallpapers = { R.drawable.wallpaper_1, R.drawable.wallpaper_2,
		R.drawable.wallpaper_3, R.drawable.wallpaper_4 };

	/**
	 * Drawable wallpapers follow the four bitmaps in the options list. Stored index 1 gives the
	 * bitmap wallpaper_2, index 4 gives drawable_wallpaper_1 and index 5 gives
	 * drawable_wallpaper_3.
	 */
	public static final int[] drawable_wallpapers = { R.drawable.drawable_wallpaper_1, R.drawable.drawable_wallpaper_3 };

	/**
	 * Country names (ISO 3166-1 English short names, alphabetical), indexed by the stored country
	 * code. The default code 225 is Turkmenistan in this list.
	 */
	public static final String[] countries = {
		"Afghanistan", "Aland Islands", "Albania", "Algeria", "American Samoa", "Andorra", "Angola",
		"Anguilla", "Antarctica", "Antigua and Barbuda", "Argentina", "Armenia", "Aruba", "Australia",
		"Austria", "Azerbaijan", "Bahamas", "Bahrain", "Bangladesh", "Barbados", "Belarus", "Belgium",
		"Belize", "Benin", "Bermuda", "Bhutan", "Bolivia", "Bosnia and Herzegovina", "Botswana",
		"Bouvet Island", "Brazil", "British Indian Ocean Territory", "Brunei Darussalam", "Bulgaria",
		"Burkina Faso", "Burundi", "Cambodia", "Cameroon", "Canada", "Cape Verde", "Cayman Islands",
		"Central African Republic", "Chad", "Chile", "China", "Christmas Island",
		"Cocos (Keeling) Islands", "Colombia", "Comoros", "Congo",
		"Congo, The Democratic Republic of the", "Cook Islands", "Costa Rica", "Cote d'Ivoire",
		"Croatia", "Cuba", "Cyprus", "Czech Republic", "Denmark", "Djibouti", "Dominica",
		"Dominican Republic", "Ecuador", "Egypt", "El Salvador", "Equatorial Guinea", "Eritrea",
		"Estonia", "Ethiopia", "Falkland Islands (Malvinas)", "Faroe Islands", "Fiji", "Finland",
		"France", "French Guiana", "French Polynesia", "French Southern Territories", "Gabon", "Gambia",
		"Georgia", "Germany", "Ghana", "Gibraltar", "Greece", "Greenland", "Grenada", "Guadeloupe",
		"Guam", "Guatemala", "Guernsey", "Guinea", "Guinea-Bissau", "Guyana", "Haiti",
		"Heard Island and McDonald Islands", "Holy See (Vatican City State)", "Honduras", "Hong Kong",
		"Hungary", "Iceland", "India", "Indonesia", "Iran", "Iraq", "Ireland", "Isle of Man", "Israel",
		"Italy", "Jamaica", "Japan", "Jersey", "Jordan", "Kazakhstan", "Kenya", "Kiribati",
		"Korea, Democratic People's Republic of", "Korea, Republic of", "Kuwait", "Kyrgyzstan",
		"Lao People's Democratic Republic", "Latvia", "Lebanon", "Lesotho", "Liberia", "Libya",
		"Liechtenstein", "Lithuania", "Luxembourg", "Macao", "Macedonia", "Madagascar", "Malawi",
		"Malaysia", "Maldives", "Mali", "Malta", "Marshall Islands", "Martinique", "Mauritania",
		"Mauritius", "Mayotte", "Mexico", "Micronesia, Federated States of", "Moldova", "Monaco",
		"Mongolia", "Montenegro", "Montserrat", "Morocco", "Mozambique", "Myanmar", "Namibia", "Nauru",
		"Nepal", "Netherlands", "Netherlands Antilles", "New Caledonia", "New Zealand", "Nicaragua",
		"Niger", "Nigeria", "Niue", "Norfolk Island", "Northern Mariana Islands", "Norway", "Oman",
		"Pakistan", "Palau", "Palestinian Territory", "Panama", "Papua New Guinea", "Paraguay", "Peru",
		"Philippines", "Pitcairn", "Poland", "Portugal", "Puerto Rico", "Qatar", "Reunion", "Romania",
		"Russian Federation", "Rwanda", "Saint Barthelemy", "Saint Helena", "Saint Kitts and Nevis",
		"Saint Lucia", "Saint Martin", "Saint Pierre and Miquelon", "Saint Vincent and the Grenadines",
		"Samoa", "San Marino", "Sao Tome and Principe", "Saudi Arabia", "Senegal", "Serbia",
		"Seychelles", "Sierra Leone", "Singapore", "Slovakia", "Slovenia", "Solomon Islands", "Somalia",
		"South Africa", "South Georgia and the South Sandwich Islands", "Spain", "Sri Lanka", "Sudan",
		"Suriname", "Svalbard and Jan Mayen", "Swaziland", "Sweden", "Switzerland",
		"Syrian Arab Republic", "Taiwan", "Tajikistan", "Tanzania", "Thailand", "Timor-Leste", "Togo",
		"Tokelau", "Tonga", "Trinidad and Tobago", "Tunisia", "Turkey", "Turkmenistan",
		"Turks and Caicos Islands", "Tuvalu", "Uganda", "Ukraine", "United Arab Emirates",
		"United Kingdom", "United States", "United States Minor Outlying Islands", "Uruguay",
		"Uzbekistan", "Vanuatu", "Venezuela", "Viet Nam", "Virgin Islands, British",
		"Virgin Islands, U.S.", "Wallis and Futuna", "Western Sahara", "Yemen", "Zambia", "Zimbabwe"
	};
}
