package com.mitafen.privera.navigation

/**
 * True when the quiz route is a review of all subjects:
 * `review=true` with no `mistakes`, and no subject, exam, or article.
 */
fun isAllSubjectsReview(route: QuizRoute): Boolean =
    route.review && !route.mistakes &&
        route.subject.isEmpty() && route.exam.isEmpty() && route.articleId.isEmpty()
