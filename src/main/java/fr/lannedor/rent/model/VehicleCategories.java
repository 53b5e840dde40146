package fr.lannedor.rent.model;

public class VehicleCategories {
    public static final String[] categoryCodes = {"0", "1A", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "5C", "6A",
            "6B", "6C", "6D", "7A", "7B", "8", "30"};
    public static final String[] categoryLetters = {"A", "A'", "B", "C", "D", "E", "F", "G", "Z"};

    /**
     * Return the level of the category in case we don't know if it is a code or a letter.
     *
     * @param category The category
     * @return the level (1 or 2)
     */
    public static int getCategoryLevel(String category) {
        // Anything that is not one of the letters counts as level 1, including numeric codes and
        // unknown values.
        return isCategoryLetter(category) ? Vehicle.LEVEL_2 : Vehicle.LEVEL_1;
    }

    public static boolean isKnownCode(String category) {
        // Exact, case-sensitive match. A null category throws NullPointerException, and
        // isCategoryLetter does the same.
        for (String code : categoryCodes)
            if (category.equals(code))
                return true;
        return false;
    }

    public static boolean isCategoryLetter(String category) {
        for (String letter : categoryLetters)
            if (category.equals(letter))
                return true;
        return false;
    }
}
