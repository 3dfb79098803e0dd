package com.mitafen.privera.di

import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.model.ExamTask

/** Loads the exam tasks for chemistry. */
internal suspend fun loadChemistryExamTasks(quizDao: QuizDao): List<ExamTask> =
    quizDao.examTasks("chemistry")
