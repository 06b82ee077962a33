package app.screens2;

/**
 * Allergy search (SearchAllergyViewController): allergens are searched on the health record while
 * the member types; the picked one opens the screen that adds the allergy, as for medications.
 */
public class SearchAllergyScreen extends SearchScreen
{
	@Override
	protected String getSearchPath()
	{
		// The allergen search on the health record. Search and selection otherwise work as for
		// medications.
		return "/ehr/allergy_search_v2";
	}
}
