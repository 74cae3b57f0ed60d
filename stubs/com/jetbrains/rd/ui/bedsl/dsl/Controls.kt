// Stand-in for the backend UI DSL's control builders: labels, check box, text box and combo box,
// each bound to the property it is given.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

fun label(text: String): BeLabel = BeLabel(Property(text))

@Suppress("UNUSED_PARAMETER")
fun label(text: IPropertyView<String>, lifetime: Lifetime): BeLabel = BeLabel(text)

@Suppress("UNUSED_PARAMETER")
fun checkbox(text: String, checked: IProperty<Boolean>, lifetime: Lifetime): BeCheckbox = BeCheckbox(text, checked)

@Suppress("UNUSED_PARAMETER")
fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

@Suppress("UNUSED_PARAMETER")
fun <T> combobox(selected: IProperty<T>, lifetime: Lifetime, items: List<T>, renderer: (T) -> BeControl): BeComboBox<T> =
  BeComboBox(selected, items, renderer)
