/*
 * Each class is an immutable message with read-only fields, and its flags tell the receiver
 * whether to show a dialog or bring back the start button.
 */
package com.veltemex.m2eapp.events

/** What StepCounterService tells HomeFragment through EventBus. */
class DailySuccessEvent(val showDialog: Boolean, val showStartButton: Boolean)

class PermissionErrorEvent(val showDialog: Boolean, val showStartButton: Boolean, val message: String? = null)

class PassingNextDayEvent(val isNextDay: Boolean)

/**
 * The order here is showStartButton then showDialog, the reverse of the other events.
 */
class InternetConnectionErrorEvent(val showStartButton: Boolean, val showDialog: Boolean)

class StepSensorNullEvent(val showStartButton: Boolean)

class StepCounterErrorEvent(val message: String, val showStartButton: Boolean = false)

/**
 * Both values are in km, e.g. StepsChangeEvent(1.5, 3.0) sets the bars to 150 and 300.
 */
class StepsChangeEvent(val today: Double, val total: Double)

class UpdateStepsEvent(val today: Double, val total: Double)
