package storiestheme

/** Styles of a featured story, taken by StoriesView.setStoryFeaturedStyle. */
public class StoryFeaturedStyle

/** Styles of the widget's title, taken by StoriesView.setWidgetTitleStyle. */
public class WidgetTitleStyle

/** Styles of the stories' titles, taken by StoriesView.setStoryTextStyle. */
public class StoryTextStyle
