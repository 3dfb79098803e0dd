package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.feature.quiz.presentation.QuizHtml

/** Ссылка на [QuizHtml.questionsWord] заданного [QuizHtml] как функцию (Int) -> String. */
internal class QuestionsWordRef(quizHtml: QuizHtml) : (Int) -> String by quizHtml::questionsWord
