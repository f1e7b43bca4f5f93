/*
 * Turns an Order into the sections of the order-details screen, as a map from section title to
 * rows. Each row is an OrderTitleModel that pairs a TextDataModelName with its hint string and a
 * value. A LinkedHashMap keeps the display order: common info, sender, recipient, address, basket,
 * history. Most rows and sections are added only when the order holds the matching non-null data.
 * describeDeliveryAddress gives a single summary line, either the pickup point or the delivery
 * address.
 */
package app.ui.orderdetails

import android.content.Context

import app.bottomdialog.ListUtils
import app.bottomdialog.ResourceUtils

import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.history.OrderTitleModel
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.data.dto.payment.PaymentStatusManager
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.utility.NorneNoDateFormat

import java.util.LinkedHashMap

import ru.NorneNo.EssentukiShawerma.R

/**
 * Сборка секций «Детали заказа»: ключ — заголовок секции,
 * значение — строки секции в виде [OrderTitleModel].
 */
object OrderDetailsMapper {

    /**
     * Every flag row below is added only when its flag is true, so a flag row that reaches a
     * section always shows the yes string.
     */
    private fun yesNo(flag: Boolean): String =
        if (flag) ResourceUtils.getString(R.string.general_yes) else ResourceUtils.getString(R.string.general_no)

    /**
     * Собирает секции деталей заказа в порядке их показа.
     */
    fun buildOrderGroups(context: Context, order: Order): Map<String, List<OrderTitleModel>> {
        // Iteration order equals insertion order, so the order of the puts below is the order of
        // the sections. Putting a title that already exists replaces that entry's rows but keeps
        // its first position.
        val groups = LinkedHashMap<String, List<OrderTitleModel>>()

        val common = mutableListOf<OrderTitleModel>()
        // One formatter serves both the order time and the pre-order time, so both appear in the
        // same format.
        val dateFormat = NorneNoDateFormat.locationDateTimeFormat

        // «Номер заказа» не показываем для заказов, ожидающих оплаты,
        // и для отменённых.
        val canPay = order.payment?.status == PaymentStatus.WAITING_FOR_PAYMENT
        val isCanceled = StatusOrderManager.getOrderStatus(order) == OrderStatus.STATUS_CANCELED
        // An order that is waiting for payment or is canceled gets no number row, even when it has
        // a number.
        if (!(canPay || isCanceled)) {
            order.number?.let {
                val name = TextDataModelName.ORDER_NUMBER
                common += OrderTitleModel(name, ResourceUtils.getString(name.hintResId), it)
            }
        }
        // Время оформления заказа.
        val orderTime = dateFormat.format(order.date)
        TextDataModelName.ORDER_TIME.let { common += OrderTitleModel(it, ResourceUtils.getString(it.hintResId), orderTime) }

        // «Как можно скорее» — когда у заказа нет времени предзаказа,
        // а предзаказ включён в настройках.
        if (order.datePreOrder == null && WorkManager.preOrderSettings?.enable == true) {
            TextDataModelName.DELIVERY_FASTER.let { common += OrderTitleModel(it,
                ResourceUtils.getString(it.hintResId), ResourceUtils.getString(R.string.general_yes)) }
        }
        order.datePreOrder?.let {
            val value = dateFormat.format(it)
            // На самовывозе заказ готовят к этому времени,
            // иначе — доставляют к нему.
            val model = if (order.deliveryMethod == "pickup") {
                TextDataModelName.PRE_ORDER_PREPARE_FOR
            } else {
                TextDataModelName.PRE_ORDER_DELIVER_TO
            }
            common += OrderTitleModel(model, ResourceUtils.getString(model.hintResId), value)
        }

        // Статус выводится с цветом фона, зависящим от статуса заказа.
        val status = StatusOrderManager.normalizeName(order.status)
        val statusColor = StatusOrderManager.getStatusBackgroundColor(context, order)
        // Unlike the other rows, this one takes its label from history_details_status rather than
        // from the hint. It also passes the computed background color and a true flag.
        TextDataModelName.ORDER_STATUS.let { common += OrderTitleModel(it,
            ResourceUtils.getString(R.string.history_details_status), status, statusColor, true) }

        // Each of these optional rows is added only when its value is non-null, so the order of
        // these lines sets the order of the rows.
        order.discount?.let { common += OrderTitleModel(TextDataModelName.DISCOUNT, ResourceUtils.getString(TextDataModelName.DISCOUNT.hintResId), it) }
        order.payment?.name?.let { common += OrderTitleModel(TextDataModelName.ORDER_HISTORY_PAYMENT_TYPE, ResourceUtils.getString(TextDataModelName.ORDER_HISTORY_PAYMENT_TYPE.hintResId), it) }
        order.change?.let { common += OrderTitleModel(TextDataModelName.CHANGE, ResourceUtils.getString(TextDataModelName.CHANGE.hintResId), it) }

        // Статус онлайн-оплаты показываем только для онлайн-оплачиваемых
        // и не отменённых заказов.
        order.payment?.let {
            // This check compares the raw status string with "canceled", while the number check
            // above goes through StatusOrderManager.getOrderStatus.
            if (it.isOnlinePay && order.status != "canceled") {
                val name = TextDataModelName.ORDER_HISTORY_PAY_STATUS
                // The payment status is passed through PaymentStatusManager.translate before it is
                // displayed.
                common += OrderTitleModel(name, ResourceUtils.getString(name.hintResId), PaymentStatusManager.translate(it.status))
            }
        }
        order.persons?.let { common += OrderTitleModel(TextDataModelName.PERSONS, ResourceUtils.getString(TextDataModelName.PERSONS.hintResId), it) }
        order.comment?.let { common += OrderTitleModel(TextDataModelName.COMMENT, ResourceUtils.getString(TextDataModelName.COMMENT.hintResId), it) }
        order.postcard?.let { common += OrderTitleModel(TextDataModelName.GREETING_CARD, ResourceUtils.getString(TextDataModelName.GREETING_CARD.hintResId), it) }
        order.pickupAddress?.let { common += OrderTitleModel(TextDataModelName.PICKUP, ResourceUtils.getString(TextDataModelName.PICKUP.hintResId), it.getShowingPickupAddress()) }

        // Флаги попадают в список, только если они включены.
        order.contactlessService?.let {
            val model = OrderTitleModel(TextDataModelName.CONTACTLESS_SERVICE, ResourceUtils.getString(TextDataModelName.CONTACTLESS_SERVICE.hintResId), yesNo(it))
            if (it) common += model
        }
        order.cutlery?.let {
            val model = OrderTitleModel(TextDataModelName.CUTLERY, ResourceUtils.getString(TextDataModelName.CUTLERY.hintResId), yesNo(it))
            if (it) common += model
        }
        order.notCallBack?.let {
            val model = OrderTitleModel(TextDataModelName.NOT_CALL_BACK, ResourceUtils.getString(TextDataModelName.NOT_CALL_BACK.hintResId), yesNo(it))
            if (it) common += model
        }

        // The common section is always added and is never empty, because the order-time and status
        // rows are added unconditionally.
        val commonTitle = ResourceUtils.getString(PersonalFields.COMMON_INFORMATION.getDescription())
        groups[commonTitle] = common

        // Секция отправителя; её заголовок зависит от того, есть ли
        // данные получателя.
        val recipientHasData = !(order.recipientName.isNullOrEmpty() && order.recipientPhone.isNullOrEmpty())
        val sender = mutableListOf<OrderTitleModel>()
        order.name?.let { sender += OrderTitleModel(TextDataModelName.SENDER_NAME, ResourceUtils.getString(TextDataModelName.SENDER_NAME.hintResId), it) }
        order.phone?.let { phone ->
            val model = OrderTitleModel(TextDataModelName.SENDER_PHONE_NUMBER, ResourceUtils.getString(TextDataModelName.SENDER_PHONE_NUMBER.hintResId), phone)
            // Без формата телефона у заказа берём формат страны.
            model.phoneFormatId = if (order.phoneFormatId.isNullOrEmpty()) LocationPref.phoneFormatFromCountry?.id else order.phoneFormatId
            sender += model
        }
        // The sender section is left out entirely when the order has neither a name nor a phone.
        if (ListUtils.isNotEmpty(sender)) {
            // The sender title depends on whether recipient data is absent, so the same sender
            // rows can appear under different headings.
            val senderTitle = ResourceUtils.getString(PersonalFields.SENDER.getDescription(!recipientHasData))
            groups[senderTitle] = sender
        }

        // Получателя заказа показываем только если заполнены его поля.
        if (recipientHasData) {
            val recipient = mutableListOf<OrderTitleModel>()
            order.recipientName?.let { recipient += OrderTitleModel(TextDataModelName.RECIPIENT_NAME, ResourceUtils.getString(TextDataModelName.RECIPIENT_NAME.hintResId), it) }
            order.recipientPhone?.let { phone ->
                val model = OrderTitleModel(TextDataModelName.RECIPIENT_PHONE_NUMBER, ResourceUtils.getString(TextDataModelName.RECIPIENT_PHONE_NUMBER.hintResId), phone)
                model.phoneFormatId = if (order.recipientPhoneFormatId.isNullOrEmpty()) LocationPref.phoneFormatFromCountry?.id else order.recipientPhoneFormatId
                recipient += model
            }
            groups[ResourceUtils.getString(PersonalFields.RECIPIENT.getDescription())] = recipient
        }

        // Адрес: индекс, линия 1, линия 2, улица, дом, корпус, подъезд,
        // код, этаж, квартира. Секцию добавляем, только если есть хотя бы
        // одна строка и заказ не на самовывоз.
        val address = mutableListOf<OrderTitleModel>()
        order.zipCode?.let { address += OrderTitleModel(TextDataModelName.ZIP_CODE, ResourceUtils.getString(TextDataModelName.ZIP_CODE.hintResId), it) }
        order.addressLine1?.let { address += OrderTitleModel(TextDataModelName.LINE_1, ResourceUtils.getString(TextDataModelName.LINE_1.hintResId), it) }
        order.addressLine2?.let { address += OrderTitleModel(TextDataModelName.LINE_2, ResourceUtils.getString(TextDataModelName.LINE_2.hintResId), it) }
        order.street?.let { address += OrderTitleModel(TextDataModelName.STREET, ResourceUtils.getString(TextDataModelName.STREET.hintResId), it) }
        order.house?.let { address += OrderTitleModel(TextDataModelName.HOUSE, ResourceUtils.getString(TextDataModelName.HOUSE.hintResId), it) }
        order.building?.let { address += OrderTitleModel(TextDataModelName.BUILDING, ResourceUtils.getString(TextDataModelName.BUILDING.hintResId), it) }
        order.entrance?.let { address += OrderTitleModel(TextDataModelName.ENTRANCE_NUMBER, ResourceUtils.getString(TextDataModelName.ENTRANCE_NUMBER.hintResId), it) }
        order.entranceCode?.let { address += OrderTitleModel(TextDataModelName.ENTRANCE_CODE, ResourceUtils.getString(TextDataModelName.ENTRANCE_CODE.hintResId), it) }
        order.floor?.let { address += OrderTitleModel(TextDataModelName.FLOOR, ResourceUtils.getString(TextDataModelName.FLOOR.hintResId), it) }
        order.apartment?.let { address += OrderTitleModel(TextDataModelName.APARTMENT, ResourceUtils.getString(TextDataModelName.APARTMENT.hintResId), it) }
        // Any order with a pickup address gets no address section, even when its address fields
        // are filled.
        if (ListUtils.isNotEmpty(address) && order.pickupAddress == null) {
            groups[ResourceUtils.getString(PersonalFields.ADDRESS.getDescription())] = address
        }

        // Секции корзины и истории операций добавляются пустыми.
        groups[ResourceUtils.getString(PersonalFields.BASKET.getDescription())] = emptyList()
        groups[ResourceUtils.getString(PersonalFields.HISTORY_OPERATION.getDescription())] = emptyList()
        return groups
    }

    /**
     * Строка адреса заказа: для самовывоза — подпись самовывоза и адрес
     * пункта, иначе `order.addressString`.
     */
    fun describeDeliveryAddress(order: Order): String? = order.pickupAddress?.let {
        "${ResourceUtils.getString(R.string.basket_pickup)}: ${it.getShowingPickupAddress()}"
    } ?: order.addressString
}
